/*
 * Stand-in for the SDK: the explicit rights of one principal on an object.
 */
package com.crystaldecisions.sdk.occa.infostore;

public interface IExplicitRights extends Iterable {
    /**
     * Null when the principal has no explicit right with that descriptor.
     */
    IExplicitRight get(RightDescriptor descriptor);

    void remove(RightDescriptor descriptor);
}
