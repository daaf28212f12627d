/*
 * Stand-in for the SDK: the security of an object.
 */
package com.crystaldecisions.sdk.occa.infostore;

public interface ISecurityInfo2 {
    IExplicitPrincipals getExplicitPrincipals();
}
