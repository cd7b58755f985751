package com.adobe.marketing.mobile;

/**
 * Stand-in for the Adobe mobile SDK's Lifecycle extension (the Adobe SDK is not served): registering
 * it marks it registered with MobileCore.
 */
public final class Lifecycle {

    private Lifecycle() {
    }

    public static void registerExtension() throws InvalidInitException {
        MobileCore.registerExtension("Lifecycle");
    }
}
