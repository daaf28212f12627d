/*
 * Stand-in for the SDK: the properties of an object.
 */
package com.crystaldecisions.sdk.occa.infostore;

import java.util.Date;

public interface IProperties {
    Date getDate(int id);

    void setProperty(int id, Object value);
}
