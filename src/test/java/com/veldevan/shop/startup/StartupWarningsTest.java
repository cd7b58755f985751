/*
 * Walks the warnings shown on launch, in the order the launcher raises them, using a launcher
 * subclass whose storage reports only 10 MB free. The rooted device warning comes first; Cancel
 * finishes the activity, and Continue moves on to the low storage warning and then the region
 * pick. Once these are answered, a later launch asks nothing. A row added to the app database then
 * raises the forced upgrade, and clearing the selected region shows that the region pick leaves
 * out regions whose minimum version is above the app's.
 */
package com.veldevan.shop.startup;

import com.veldevan.shop.harness.AppHarness;
import com.veldevan.shop.model.Model;
import com.veldevan.shop.model.Prefs;
import com.veldevan.shop.ui.activity.MainNavActivity;
import com.veldevan.shop.ui.activity.StartupActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The warnings at start: the rooted device warning (Cancel ends the start, Continue goes on, shown
 * once), low storage (StartupCheckStorageSpace) and the forced upgrade (StartupDetectForceUpgrade).
 */
@RunWith(RobolectricTestRunner.class)
public class StartupWarningsTest {

    /** The launcher on a device whose storage has 10 MB free. */
    public static class FullDeviceStartupActivity extends StartupActivity {
        /**
         * Only the storage check's view of free space is changed; the files still live at the real
         * path.
         */
        @Override
        public File getFilesDir() {
            // An anonymous File on the same path, so every call except getUsableSpace behaves as
            // the real directory.
            return new File(super.getFilesDir().getPath()) {
                @Override
                public long getUsableSpace() {
                    // 10 * 1024 * 1024 = 10,485,760 bytes, which the warning text shows as "10
                    // MB".
                    return 10L * 1024 * 1024;
                }
            };
        }
    }

    /**
     * Each launch must first pass the rooted device warning, so this waits until its Continue
     * button is shown.
     */
    private static void launchOnFullDevice() throws Exception {
        AppHarness.launch(FullDeviceStartupActivity.class, null);
        AppHarness.waitFor("the rooted device warning", () -> AppHarness.shows("Continue"));
    }

    @Test
    public void warningsAtStart() throws Exception {
        // rooted device: Cancel ends the start
        launchOnFullDevice();
        AppHarness.click("Cancel");
        // Cancel finishes the launcher instead of going on.
        assertTrue(AppHarness.current.isFinishing());

        // asked again; Continue goes on to the low storage warning (no region data yet: 100 MB)
        launchOnFullDevice();
        AppHarness.click("Continue");
        AppHarness.waitFor("the low storage warning", () -> AppHarness.shows("Continue anyway"));
        // The texts on screen are the failure message, so a mismatch shows what the warning said.
        assertTrue(AppHarness.texts().toString(), AppHarness.shows("The app needs 100 MB of free storage to download your region's data, and 10 MB are free."));
        // OK on the storage warning does not end the start; it goes on to the region pick.
        AppHarness.click("OK");
        AppHarness.waitFor("the region pick", () -> AppHarness.shows("United States $USD"));
        AppHarness.click("United States $USD");
        AppHarness.click("Continue");
        AppHarness.waitForActivity(MainNavActivity.class);

        // the next start asks nothing
        AppHarness.launch(StartupActivity.class, null);
        // Nothing is asked this time, so the main screen comes straight up.
        AppHarness.waitForActivity(MainNavActivity.class);

        // the app database asks for a newer app in the selected region: the start stops at the update
        Model.getInstance().getContext().getAppDB().execute("INSERT INTO region_app_version (region_uid, app_uid, app_version_android) VALUES (?, ?, ?)", "en_US", Model.Companion.getAppName(), "99.0");
        // The inserted row sets a minimum version of 99.0 for en_US, above the running app's, so
        // this launch stops at the update.
        AppHarness.launch(null);
        AppHarness.waitFor("the forced upgrade", () -> AppHarness.shows("Update required"));
        AppHarness.click("OK");
        // OK opens the store page for the package as an outside intent; the last one recorded is
        // checked.
        assertEquals("market://details?id=com.veldevan.shop", AppHarness.outside.get(AppHarness.outside.size() - 1).getDataString());
        // The start does not go on: the launcher stays in front.
        assertTrue(AppHarness.current instanceof StartupActivity);

        // a first start (no region chosen) with only en_US above this version: Canada, which has no minimum, is offered and the start goes on with it
        Prefs.getInstance().setSelectedRegionUid(null);
        // With no region chosen, the start is a first start again.
        AppHarness.launch(null);
        AppHarness.waitFor("the region pick", () -> AppHarness.shows("Canada $\u00a0CACAD"));
        // en_US is hidden because its minimum is above this version.
        assertFalse(AppHarness.texts().toString(), AppHarness.shows("United States $USD"));
        AppHarness.click("Canada $\u00a0CACAD");
        AppHarness.click("Continue");
        AppHarness.waitForActivity(MainNavActivity.class);
    }
}
