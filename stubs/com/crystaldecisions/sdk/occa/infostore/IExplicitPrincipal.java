/*
 * Stand-in for the SDK: one principal's explicit entry on an object.
 */
package com.crystaldecisions.sdk.occa.infostore;

public interface IExplicitPrincipal {
    int getID();

    boolean isInheritFolders();

    boolean isInheritGroups();

    IExplicitRights getRights();
}
