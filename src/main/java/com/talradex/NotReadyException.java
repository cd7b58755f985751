package com.talradex;

/**
 * Stand-in for APIGuard's exception thrown while the SDK is not ready to secure a request.
 */
public class NotReadyException extends Exception {

    public NotReadyException(String message) {
        super(message);
    }
}
