/*
 * Stand-in for the SDK: a logged-on session.
 */
package com.crystaldecisions.sdk.occa.security.internal;

public interface ISecuritySession {
    ILogonTokenMgr getLogonTokenMgr();

    void logoff();
}
