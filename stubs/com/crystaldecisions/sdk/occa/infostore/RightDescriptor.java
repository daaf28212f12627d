/*
 * Stand-in for the SDK: what names a right. Two descriptors are equal when all five fields are.
 */
package com.crystaldecisions.sdk.occa.infostore;

import java.util.Arrays;

public class RightDescriptor {
    public int id;
    public String kind;
    public boolean isOwner;
    public String scope;
    public String applicableObjectType;

    public RightDescriptor(int id, String kind, boolean isOwner, String scope,
            String applicableObjectType) {
        this.id = id;
        this.kind = kind;
        this.isOwner = isOwner;
        this.scope = scope;
        this.applicableObjectType = applicableObjectType;
    }

    private Object[] fields() {
        return new Object[] { new Integer(id), kind, Boolean.valueOf(isOwner), scope,
                applicableObjectType };
    }

    public boolean equals(Object other) {
        return other instanceof RightDescriptor
                && Arrays.equals(fields(), ((RightDescriptor)other).fields());
    }

    public int hashCode() {
        return Arrays.hashCode(fields());
    }

    public String toString() {
        return "right " + id + " of kind " + kind + (isOwner ? " for owners" : "") + ", scope "
                + scope + ", applies to " + applicableObjectType;
    }
}
