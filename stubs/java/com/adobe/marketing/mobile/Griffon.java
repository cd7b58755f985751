// Stand-in for the Adobe Experience Platform Mobile SDK's Griffon extension (analytics): registering
// it does nothing here.
package com.adobe.marketing.mobile;

public final class Griffon {
    private Griffon() {
    }

    public static void registerExtension() throws InvalidInitException {
    }
}
