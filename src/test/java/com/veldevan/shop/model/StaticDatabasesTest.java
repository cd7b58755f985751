package com.veldevan.shop.model;

import com.veldevan.shop.harness.AppHarness;
import com.veldevan.shop.ui.activity.MainNavActivity;
import com.veldevan.shop.ui.fragment.DefaultDBStatusManagedListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The static databases the start downloads from the mobile API: a damaged download fails the step
 * with the error the start shows; a full region database, then a one-revision patch, then "up to
 * date" (204), which leaves the file as it is.
 */
@RunWith(RobolectricTestRunner.class)
public class StaticDatabasesTest {

    private static final StaticDBInfo REGION = new StaticDBInfo(StaticDB.StaticDBType.REGION, "en_US");

    @Test
    public void downloadsPatchesAndKeepsTheDatabases() throws Exception {
        AppHarness.startStubs();
        AppHarness.mobileApi.setCorrupt("app", true);
        AppHarness.mobileApi.publish("region_en_US", 1);
        AppHarness.launch(null);
        AppHarness.waitFor("the rooted device warning", () -> AppHarness.shows("Continue"));
        AppHarness.click("Continue");
        AppHarness.waitFor("the failed step's Retry", () -> AppHarness.dialogShows("Retry"));
        assertTrue(String.join("\n", AppHarness.mobileApi.getLog()).contains("/v1/application?current_version=0"));
        assertTrue(!Model.getInstance().hasAppDb());

        AppHarness.mobileApi.setCorrupt("app", false);
        AppHarness.click("Retry");
        AppHarness.waitFor("the region pick", () -> AppHarness.shows("United States $USD"));
        AppHarness.click("United States $USD");
        AppHarness.click("Continue");
        AppHarness.waitForActivity(MainNavActivity.class);
        assertEquals(1, Prefs.getInstance().getPublishedRevision(REGION));

        // A listener the screens register gets the patch's finished update, which is a forced one.
        DefaultDBStatusManagedListener listener = new DefaultDBStatusManagedListener();
        listener.register();
        AppHarness.mobileApi.publish("region_en_US", 2);
        Model.getInstance().loadRegionDb();
        AppHarness.waitFor("the patch", () -> Prefs.getInstance().getPublishedRevision(REGION) == 2);
        String patched = StaticDB.getCurrentDbPath(REGION);
        assertTrue(AppHarness.mobileApi.getLog().contains("GET /mobile-api/v1/database/en_US?current_version=1 -> 200"));

        Model.getInstance().loadRegionDb();
        AppHarness.waitFor("the up-to-date answer", () -> AppHarness.mobileApi.getLog().contains("GET /mobile-api/v1/database/en_US?current_version=2 -> 204"));
        AppHarness.settle();
        assertEquals(2, Prefs.getInstance().getPublishedRevision(REGION));
        assertEquals(patched, StaticDB.getCurrentDbPath(REGION));
        listener.unregister();
    }
}
