/*
 * Stand-in for the SDK: gives a session's info store.
 */
package com.crystaldecisions.sdk.occa.infostore.internal;

import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.occa.security.internal.ISecuritySession;

public class InternalInfoStoreFactory {
    public static InternalInfoStoreFactory getFactory() {
        return new InternalInfoStoreFactory();
    }

    /**
     * The stand-in has one service, so the name is not read. Its session is its info store.
     */
    public Object makeOCCA(String serviceName, ISecuritySession session) throws SDKException {
        ((Repository)session).checkSession();
        return session;
    }
}
