package com.adobe.marketing.mobile;

import android.app.Application;
import android.util.Log;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the Adobe mobile SDK's core (the Adobe SDK is not served). It keeps the app id and
 * the registered extensions, starts at once, and writes tracked states, actions and lifecycle
 * calls to the log at or above the set level.
 */
public final class MobileCore {

    private static final String TAG = "AdobeMobileCore";
    private static final Set<String> extensions = new LinkedHashSet<>();
    private static Application application;
    private static LoggingMode logLevel = LoggingMode.ERROR;
    private static String appId;

    private MobileCore() {
    }

    static synchronized void registerExtension(String name) {
        extensions.add(name);
    }

    public static void setApplication(Application app) {
        application = app;
    }

    public static void setLogLevel(LoggingMode mode) {
        logLevel = mode;
    }

    public static void configureWithAppID(String id) {
        appId = id;
    }

    public static void start(AdobeCallback<?> callback) {
        if (callback != null) {
            callback.call(null);
        }
    }

    public static void lifecycleStart(Map<String, String> additionalContextData) {
        debug("lifecycleStart " + additionalContextData);
    }

    public static void lifecyclePause() {
        debug("lifecyclePause");
    }

    public static void trackState(String state, Map<String, String> contextData) {
        debug("trackState " + state + " " + contextData);
    }

    public static void trackAction(String action, Map<String, String> contextData) {
        debug("trackAction " + action + " " + contextData);
    }

    private static void debug(String message) {
        if (logLevel == LoggingMode.DEBUG || logLevel == LoggingMode.VERBOSE) {
            Log.d(TAG, message);
        }
    }
}
