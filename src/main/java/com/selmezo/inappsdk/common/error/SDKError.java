/*
 * Defines a serializable error with a mutable message, so it can travel inside a Bundle.
 */
package com.selmezo.inappsdk.common.error;

import java.io.Serializable;

public interface SDKError extends Serializable {
    String getMessage();
    void setMessage(String message);
}
