package com.adobe.marketing.mobile;

/**
 * Stand-in for the Adobe mobile SDK's callback (the Adobe SDK is not served).
 */
public interface AdobeCallback<T> {
    void call(T value);
}
