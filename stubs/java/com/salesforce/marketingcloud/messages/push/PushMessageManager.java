package com.salesforce.marketingcloud.messages.push;

/**
 * Stand-in for the Marketing Cloud push SDK's push switch (the SDK is not served).
 */
public class PushMessageManager {

    private boolean pushEnabled;

    public void enablePush() {
        pushEnabled = true;
    }

    public void disablePush() {
        pushEnabled = false;
    }

    public boolean isPushEnabled() {
        return pushEnabled;
    }
}
