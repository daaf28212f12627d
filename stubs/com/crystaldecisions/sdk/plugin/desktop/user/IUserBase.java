/*
 * Stand-in for the SDK: a user.
 */
package com.crystaldecisions.sdk.plugin.desktop.user;

import com.crystaldecisions.sdk.occa.infostore.IInfoObject;

import java.util.Set;

public interface IUserBase extends IInfoObject {
    /**
     * The IDs (Integer) of the groups that the user belongs to directly.
     */
    Set getGroups();
}
