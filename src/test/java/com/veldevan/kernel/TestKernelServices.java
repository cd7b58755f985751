/*
 * Stands in for the three service interfaces the kernel reads through KernelSingletons, with one
 * object behind all of them. It records each reported AppError in order, turns every debug,
 * logging and inspection switch off along with the key store, and marks each secured HTTP
 * connection with a header.
 */
package com.veldevan.kernel;

import com.google.gson.JsonObject;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

/** The kernel's services as the app hands them in, recording what the kernel reports. */
class TestKernelServices implements IKernelDebugService, IKernelAnalyticsService, IKernelHttpSecurityService {
    /**
     * Holds the errors in the order they were reported, so tests read the last entry for the
     * latest failure.
     */
    final List<AppError> reported = new ArrayList<>();

    /**
     * Must run before the kernel code under test so that its reports and switch reads reach this
     * object; each call registers a new object in place of the last.
     */
    static TestKernelServices install() {
        TestKernelServices services = new TestKernelServices();
        KernelSingletons.setDebugService(services);
        KernelSingletons.setAnalyticsService(services);
        KernelSingletons.setHttpSecurityService(services);
        return services;
    }

    @Override public void reportError(AppError appError) { reported.add(appError); }
    @Override public boolean canDebugDatabase(SqliteDB sqlDB) { return false; }
    @Override public String resolveDebugValue(String value) { return value; }
    @Override public boolean getIsInspectionEnabled() { return false; }
    @Override public boolean getIsDebugPanelVisible() { return false; }
    @Override public boolean getIsDebugEnabled() { return false; }
    @Override public boolean getIsStrictMode() { return false; }
    @Override public boolean isKeyStoreDisabled() { return true; }
    @Override public boolean shouldLogQueryArgs() { return false; }
    @Override public boolean isVerboseLogging() { return false; }
    @Override public boolean isDebugLoggingEnabled() { return false; }
    @Override public boolean isCorruptionHandled(SqliteDB sqlDB) { return false; }
    @Override public void secureConnection(HttpURLConnection con) { con.setRequestProperty("x-secured", "1"); }
    @Override public void signConnection(HttpURLConnection con) { }
    @Override public JsonObject getSecurityConfig() { return new JsonObject(); }
}
