package com.salesforce.marketingcloud;

import android.content.Context;

import com.salesforce.marketingcloud.messages.push.PushMessageManager;
import com.salesforce.marketingcloud.registration.RegistrationManager;

/**
 * Stand-in for the Marketing Cloud push SDK (not served). It starts at once, keeps the contact's
 * registration (contact key, attributes) and the push switch in memory, and sends nothing.
 */
public class MarketingCloudSdk {

    private static MarketingCloudSdk instance;
    private static int logLevel;
    private static MCLogListener logListener;

    private final MarketingCloudConfig config;
    private final RegistrationManager registrationManager = new RegistrationManager();
    private final PushMessageManager pushMessageManager = new PushMessageManager();

    private MarketingCloudSdk(MarketingCloudConfig config) {
        this.config = config;
    }

    public interface InitializationListener {
        void complete(InitializationStatus status);
    }

    /**
     * Starts at once on the calling thread, replacing any earlier instance, and always reports
     * SUCCESS before returning, while the SDK starts in the background and may report a failed or
     * degraded start.
     */
    public static synchronized void init(Context context, MarketingCloudConfig config, InitializationListener listener) {
        instance = new MarketingCloudSdk(config);
        if (logListener != null) {
            logListener.out(logLevel, "MarketingCloudSdk", "started for " + config.applicationId(), null);
        }
        if (listener != null) {
            listener.complete(new InitializationStatus(InitializationStatus.Status.SUCCESS));
        }
    }

    public static boolean isReady() {
        return instance != null;
    }

    public static boolean isInitializing() {
        return false;
    }

    public static MarketingCloudSdk getInstance() {
        return instance;
    }

    public static void setLogLevel(int level) {
        logLevel = level;
    }

    public static void setLogListener(MCLogListener listener) {
        logListener = listener;
    }

    public RegistrationManager getRegistrationManager() {
        return registrationManager;
    }

    public PushMessageManager getPushMessageManager() {
        return pushMessageManager;
    }
}
