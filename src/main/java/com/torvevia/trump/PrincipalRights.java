/*
 * Holds the rights explicitly granted to one principal on one target object, kept as a set of
 * RightDescriptor values that is created on the first addRight.
 */
package com.torvevia.trump;

import com.crystaldecisions.sdk.occa.infostore.IInfoObject;
import com.crystaldecisions.sdk.occa.infostore.RightDescriptor;

import java.util.HashSet;

public class PrincipalRights {
    private final int principal_;
    private final IInfoObject target_;
    private HashSet grantedRights_;

    public PrincipalRights(int principal, IInfoObject target) {
        principal_ = principal;
        target_ = target;
        grantedRights_ = null;
    }

    public void addRight(RightDescriptor rightDescr) {
        if (null == grantedRights_)
            grantedRights_ = new HashSet();
        grantedRights_.add(rightDescr);
    }

    public int getPrincipalID() {
        return principal_;
    }

    public IInfoObject getTarget() {
        return target_;
    }

    /**
     * Returns false until addRight has run; lookups use RightDescriptor equality and hashing.
     */
    public boolean isExplicitlyGranted(RightDescriptor rightDescr) {
        if (null == grantedRights_)
            return false;
        return grantedRights_.contains(rightDescr);
    }
}
