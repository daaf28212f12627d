/*
 * Stand-in for the SDK: the principals that have explicit entries on an object.
 */
package com.crystaldecisions.sdk.occa.infostore;

public interface IExplicitPrincipals extends Iterable {
    /**
     * Null when the principal has no entry on the object.
     */
    IExplicitPrincipal get(int principalID);
}
