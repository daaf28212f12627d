/*
 * Stand-in for the SDK: an object of the repository, a folder, a document, a user or a group.
 */
package com.crystaldecisions.sdk.occa.infostore;

import com.crystaldecisions.sdk.exception.SDKException;

public interface IInfoObject {
    int getID();

    String getCUID() throws SDKException;

    String getTitle();

    String getKind();

    /**
     * 0 at the top of the folder tree.
     */
    int getParentID();

    IInfoObject getParent() throws SDKException;

    ISecurityInfo2 getSecurityInfo2() throws SDKException;

    IProperties properties();
}
