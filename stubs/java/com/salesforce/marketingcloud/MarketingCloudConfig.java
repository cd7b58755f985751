/*
 * A fluent builder collects the push SDK settings, and build(context) wraps that builder itself,
 * so the config's accessors read its fields directly; only the application id, server URL, MID and
 * notification options can be read back.
 */
package com.salesforce.marketingcloud;

import android.content.Context;

import com.salesforce.marketingcloud.notifications.NotificationCustomizationOptions;

/**
 * Stand-in for the Marketing Cloud push SDK's configuration (the SDK is not served). Like the
 * SDK, build refuses a configuration without application id, access token or server URL.
 */
public class MarketingCloudConfig {

    private final Builder builder;

    private MarketingCloudConfig(Builder builder) {
        this.builder = builder;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String applicationId() { return builder.applicationId; }
    public String marketingCloudServerUrl() { return builder.serverUrl; }
    public String mid() { return builder.mid; }
    public NotificationCustomizationOptions notificationCustomizationOptions() { return builder.notificationOptions; }

    public static class Builder {
        private String applicationId;
        private String accessToken;
        private String senderId;
        private String serverUrl;
        private String mid;
        private boolean inboxEnabled;
        private boolean analyticsEnabled;
        private NotificationCustomizationOptions notificationOptions;

        public Builder setApplicationId(String applicationId) { this.applicationId = applicationId; return this; }
        public Builder setAccessToken(String accessToken) { this.accessToken = accessToken; return this; }
        public Builder setSenderId(String senderId) { this.senderId = senderId; return this; }
        public Builder setMarketingCloudServerUrl(String serverUrl) { this.serverUrl = serverUrl; return this; }
        public Builder setMid(String mid) { this.mid = mid; return this; }
        public Builder setInboxEnabled(boolean inboxEnabled) { this.inboxEnabled = inboxEnabled; return this; }
        public Builder setAnalyticsEnabled(boolean analyticsEnabled) { this.analyticsEnabled = analyticsEnabled; return this; }
        public Builder setNotificationCustomizationOptions(NotificationCustomizationOptions options) { this.notificationOptions = options; return this; }

        public MarketingCloudConfig build(Context context) {
            if (applicationId == null || applicationId.isEmpty() || accessToken == null || accessToken.isEmpty()
                    || serverUrl == null || serverUrl.isEmpty()) {
                throw new IllegalArgumentException("applicationId, accessToken and marketingCloudServerUrl are required");
            }
            return new MarketingCloudConfig(this);
        }
    }
}
