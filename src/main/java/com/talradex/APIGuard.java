/*
 * Keeps one process-wide instance that records a callback and a stack name in initialize. After
 * that, each request passed to transformRequest gets one header naming the stack. Before
 * initialize, or when the stack is null, requests pass through unchanged. parseResponse does
 * nothing, and initialize ignores its context and config resource.
 */
package com.talradex;

import android.content.Context;

import java.security.cert.Certificate;
import java.util.List;

/**
 * Stand-in for the APIGuard request-security SDK (its real engine is not part of this build).
 * It keeps the callback and answers the calls the app makes: once initialised, each request gets
 * one security header naming the stack (X-APIGuard-Stack); responses are read for nothing.
 */
public class APIGuard {

    private static final APIGuard sharedInstance = new APIGuard();

    private Callback callback;

    private String stack;

    public static APIGuard getSharedInstance() {
        return sharedInstance;
    }

    public void initialize(Context context, Callback callback, int configResource, String stack) {
        // Calling initialize again replaces both the callback and the stack. A null callback just
        // skips the log line.
        this.callback = callback;
        this.stack = stack;
        if (callback != null) {
            callback.log("APIGuard stand-in initialised for stack " + stack);
        }
    }

    /** Adds the security headers for the request's URL to its header map. */
    public void transformRequest(AGRequest request) {
        // The header goes into the request's own map, replacing any earlier value under the same
        // name.
        if (stack != null) {
            request.getHeaders().put("X-APIGuard-Stack", stack);
        }
    }

    /** Reads the security headers of a response: none are kept here. */
    public void parseResponse(AGResponse response) {
    }

    public interface Callback {
        void checkCertificates(List<Certificate> certList, String certHash);

        void log(String message);
    }
}
