package com.adobe.marketing.mobile;

/**
 * Stand-in for the Adobe mobile SDK's Analytics extension (the Adobe SDK is not served): registering
 * it marks it registered with MobileCore.
 */
public final class Analytics {

    private Analytics() {
    }

    public static void registerExtension() throws InvalidInitException {
        MobileCore.registerExtension("Analytics");
    }
}
