/*
 * Stand-in for the SDK: one explicit right, granted or denied.
 */
package com.crystaldecisions.sdk.occa.infostore;

public interface IExplicitRight {
    boolean isGranted();

    /**
     * "this" or "descendants".
     */
    String getScope();

    RightDescriptor getRightDescriptor();
}
