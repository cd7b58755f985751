// Stand-in for the Adobe Experience Platform Mobile SDK's Analytics extension (analytics): registering
// it does nothing here.
package com.adobe.marketing.mobile;

public final class Analytics {
    private Analytics() {
    }

    public static void registerExtension() throws InvalidInitException {
    }
}
