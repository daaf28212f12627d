/*
 * Stand-in for the SDK: the error that its calls throw.
 */
package com.crystaldecisions.sdk.exception;

public class SDKException extends Exception {
    public SDKException(String message) {
        super(message);
    }
}
