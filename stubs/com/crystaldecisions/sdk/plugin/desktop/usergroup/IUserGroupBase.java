/*
 * Stand-in for the SDK: a group of users.
 */
package com.crystaldecisions.sdk.plugin.desktop.usergroup;

import com.crystaldecisions.sdk.occa.infostore.IInfoObject;

import java.util.Set;

public interface IUserGroupBase extends IInfoObject {
    /**
     * The IDs (Integer) of the groups that the group belongs to directly.
     */
    Set getParentGroups();
}
