/*
 * Stand-in for the SDK: a plain sign-in that accepts the tokens that the repository file lists.
 */
package com.crystaldecisions.sdk.occa.security.internal;

import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.occa.infostore.internal.Repository;

public class SecurityFactory {
    public static SecurityFactory getFactory() {
        return new SecurityFactory();
    }

    /**
     * The stand-in has one CMS, the file that the system property cms.repository names.
     */
    public ISecurityMgr makeSecurityMgr() {
        return new ISecurityMgr() {
            public ISecuritySession logonWithToken(String token, String cmsName)
                    throws SDKException {
                return Repository.logon(token);
            }
        };
    }
}
