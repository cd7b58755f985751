package com.adobe.marketing.mobile;

/**
 * Stand-in for the Adobe mobile SDK's Griffon extension (the Adobe SDK is not served): registering
 * it marks it registered with MobileCore.
 */
public final class Griffon {

    private Griffon() {
    }

    public static void registerExtension() throws InvalidInitException {
        MobileCore.registerExtension("Griffon");
    }
}
