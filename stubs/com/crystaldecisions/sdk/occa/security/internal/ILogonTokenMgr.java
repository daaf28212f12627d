/*
 * Stand-in for the SDK: the logon tokens of a session.
 */
package com.crystaldecisions.sdk.occa.security.internal;

import com.crystaldecisions.sdk.exception.SDKException;

public interface ILogonTokenMgr {
    void releaseToken(String token) throws SDKException;
}
