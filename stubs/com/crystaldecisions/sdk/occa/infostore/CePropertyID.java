/*
 * Stand-in for the SDK: the IDs of the object properties that the tool reads and sets.
 */
package com.crystaldecisions.sdk.occa.infostore;

public interface CePropertyID {
    /**
     * The object's last update time, a java.util.Date.
     */
    int SI_UPDATE_TS = 1;
}
