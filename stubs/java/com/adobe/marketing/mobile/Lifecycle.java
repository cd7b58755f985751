// Stand-in for the Adobe Experience Platform Mobile SDK's Lifecycle extension (analytics): registering
// it does nothing here.
package com.adobe.marketing.mobile;

public final class Lifecycle {
    private Lifecycle() {
    }

    public static void registerExtension() throws InvalidInitException {
    }
}
