package com.salesforce.marketingcloud.notifications;

/**
 * Stand-in for the Marketing Cloud push SDK's received message (the SDK is not served).
 */
public class NotificationMessage {

    private final String alert;
    private final String url;

    public NotificationMessage(String alert, String url) {
        this.alert = alert;
        this.url = url;
    }

    public String alert() {
        return alert;
    }

    public String url() {
        return url;
    }
}
