// Stand-in for the Adobe Experience Platform Mobile SDK's Identity extension (analytics): registering
// it does nothing here.
package com.adobe.marketing.mobile;

public final class Identity {
    private Identity() {
    }

    public static void registerExtension() throws InvalidInitException {
    }
}
