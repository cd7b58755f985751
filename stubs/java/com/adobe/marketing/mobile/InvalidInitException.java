package com.adobe.marketing.mobile;

/**
 * Stand-in for the Adobe mobile SDK's registration failure (the Adobe SDK is not served).
 */
public class InvalidInitException extends Exception {
    public InvalidInitException(String message) {
        super(message);
    }
}
