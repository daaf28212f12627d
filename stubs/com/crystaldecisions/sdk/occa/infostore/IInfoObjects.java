/*
 * Stand-in for the SDK: a list of IInfoObject, as a query gives it or as it is imported.
 */
package com.crystaldecisions.sdk.occa.infostore;

import java.util.List;

public interface IInfoObjects extends List {
}
