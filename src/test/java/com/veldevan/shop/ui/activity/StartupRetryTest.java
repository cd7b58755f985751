/*
 * Checks that a failed data download at start shows Retry and that Retry runs the start again. The
 * stubs are started and the mobile API is made unavailable, so the download fails and no app
 * database exists. The finally block makes the API available again before Retry, even if an
 * assertion fails, so the second attempt can reach the region pick with the database in place.
 */
package com.veldevan.shop.ui.activity;

import com.veldevan.shop.harness.AppHarness;
import com.veldevan.shop.model.Model;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** A failed download at start shows Retry, and Retry starts the chain again (StartupActivity). */
@RunWith(RobolectricTestRunner.class)
public class StartupRetryTest {

    @Test
    public void failedDownloadShowsRetryAndRetryStartsOver() throws Exception {
        AppHarness.startStubs();
        // Makes the download fail, so the start stops at Retry.
        AppHarness.mobileApi.setUnavailable(true);
        try {
            AppHarness.launch(null);
            AppHarness.click("Continue");
            AppHarness.waitFor("Retry", () -> AppHarness.shows("Retry"));
            // The failed download leaves no app database behind.
            assertFalse(Model.getInstance().hasAppDb());
        } finally {
            AppHarness.mobileApi.setUnavailable(false);
        }
        AppHarness.click("Retry");
        AppHarness.waitFor("the region pick", () -> AppHarness.shows("United States $USD"));
        // The second run got as far as the region pick, so the database is now there.
        assertTrue(Model.getInstance().hasAppDb());
    }
}
