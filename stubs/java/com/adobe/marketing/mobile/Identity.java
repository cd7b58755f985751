package com.adobe.marketing.mobile;

/**
 * Stand-in for the Adobe mobile SDK's Identity extension (the Adobe SDK is not served): registering
 * it marks it registered with MobileCore.
 */
public final class Identity {

    private Identity() {
    }

    public static void registerExtension() throws InvalidInitException {
        MobileCore.registerExtension("Identity");
    }
}
