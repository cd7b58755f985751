/*
 * Declares a cache-policy enum whose only value is DEFAULT.
 */
package com.veldevan.kernel;

public final class HttpCache {

    public enum CachePolicy {
        DEFAULT
    }
}
