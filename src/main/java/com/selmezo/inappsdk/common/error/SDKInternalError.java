/*
 * Carries one error's message, which setMessage can replace later; the connection service builds
 * it from a caught exception's message, which may be null.
 */
package com.selmezo.inappsdk.common.error;

/**
 * An error raised inside the SDK: the request could not be sent or its reply not read.
 */
public class SDKInternalError implements SDKError {

    private String message;

    public SDKInternalError(String message) {
        this.message = message;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public void setMessage(String message) {
        this.message = message;
    }
}
