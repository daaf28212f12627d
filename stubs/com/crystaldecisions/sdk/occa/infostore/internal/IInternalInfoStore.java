/*
 * Stand-in for the SDK: a session's info store, which queries and saves repository objects.
 */
package com.crystaldecisions.sdk.occa.infostore.internal;

import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.occa.infostore.IInfoObjects;

public interface IInternalInfoStore {
    IInfoObjects query(String query) throws SDKException;

    IInfoObjects newInfoObjectCollection();

    void importObjects(IInfoObjects objects) throws SDKException;
}
