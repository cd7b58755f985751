package com.talradex;

import android.content.Context;

import java.security.cert.Certificate;
import java.util.List;

/**
 * Stand-in for the APIGuard request-security SDK (its real engine is not part of this build).
 * It keeps the callback and answers the calls the app makes: requests get no security headers and
 * responses are read for nothing, so the app's requests go out as they are.
 */
public class APIGuard {

    private static final APIGuard sharedInstance = new APIGuard();

    private Callback callback;

    public static APIGuard getSharedInstance() {
        return sharedInstance;
    }

    public void initialize(Context context, Callback callback, int configResource, String stack) {
        this.callback = callback;
        if (callback != null) {
            callback.log("APIGuard stand-in initialised for stack " + stack);
        }
    }

    /** Adds the security headers for the request's URL to its header map: none here. */
    public void transformRequest(AGRequest request) {
    }

    /** Reads the security headers of a response: none are kept here. */
    public void parseResponse(AGResponse response) {
    }

    public interface Callback {
        void checkCertificates(List<Certificate> certList, String certHash);

        void log(String message);
    }
}
