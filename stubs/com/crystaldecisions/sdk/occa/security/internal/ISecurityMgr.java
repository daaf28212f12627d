/*
 * Stand-in for the SDK: logs on to the CMS.
 */
package com.crystaldecisions.sdk.occa.security.internal;

import com.crystaldecisions.sdk.exception.SDKException;

public interface ISecurityMgr {
    ISecuritySession logonWithToken(String token, String cmsName) throws SDKException;
}
