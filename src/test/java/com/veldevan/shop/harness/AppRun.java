/*
 * Drives the whole app under Robolectric from launch to the main navigation. It clears the
 * rooted-device warning, picks a region, and waits for MainNavActivity and the store database. It
 * then checks the mobile API log for the three first-time downloads, prints every visible text and
 * saves a screenshot, so one run is both a start command and an assertion on the start sequence.
 */
package com.veldevan.shop.harness;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.Button;

import com.veldevan.shop.R;
import com.veldevan.shop.model.Model;
import com.veldevan.shop.model.Prefs;
import com.veldevan.shop.service.SelectedStoreService;
import com.veldevan.shop.ui.activity.MainNavActivity;
import com.veldevan.shop.ui.fragment.HomeScreenFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (run.sh): runs the app from its launcher against the stand-ins to the main
 * navigation, follows the deep link given in the system property app.link, prints the texts on
 * screen and writes target/app-run.png. It is the start job's test too: a fresh install ends on
 * the main navigation with the picked region's database and the selected store's downloaded.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRun {

    @Test
    public void run() throws Exception {
        // An empty app.link counts as no link, both for the launch and for the home screen check
        // further down.
        String link = System.getProperty("app.link");
        // the user has allowed location, so the nearest store's database comes too
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        AppHarness.launch(link == null || link.isEmpty() ? null : link);
        // The warning dialog comes first, so its Continue must be pressed before the region list
        // can be reached; Continue is pressed a second time below to confirm the region.
        AppHarness.waitFor("the rooted device warning", () -> AppHarness.shows("Continue"));
        AppHarness.click("Continue");
        // first start: the user picks a region (system property app.region, else the United States)
        String region = System.getProperty("app.region", "United States $USD");
        AppHarness.waitFor("the region pick", () -> AppHarness.shows(region));
        AppHarness.click(region);
        AppHarness.click("Continue");
        MainNavActivity main = AppHarness.waitForActivity(MainNavActivity.class);
        // The activity can appear before the store database has arrived, so the log check waits on
        // Model until it has.
        AppHarness.waitFor("the store database", () -> Model.getInstance().hasStoreDb());
        AppHarness.settle();
        String regionUid = Prefs.getInstance().getSelectedRegionUid();
        String log = String.join("\n", AppHarness.mobileApi.getLog());
        // Each download starts at current_version=0 and is answered with a 303; the store database
        // path carries the id of the store SelectedStoreService ends up with.
        assertTrue(log, log.contains("GET /mobile-api/v1/application?current_version=0 -> 303")
                && log.contains("GET /mobile-api/v1/database/" + regionUid + "?current_version=0 -> 303")
                && log.contains("GET /mobile-api/v1/store_database/" + SelectedStoreService.getInstance().getStoreId() + "?current_version=0 -> 303"));
        // A deep link may open another fragment, so HomeScreenFragment is only expected when no
        // link was given.
        if (link == null || link.isEmpty()) {
            assertEquals(HomeScreenFragment.class, main.getFragmentManager().findFragmentById(R.id.main_container).getClass());
        }
        System.out.println("=== on screen ===");
        for (String text : AppHarness.texts()) {
            System.out.println(text);
        }
        File png = new File("target/app-run.png");
        AppHarness.screenshot(png);
        System.out.println("=== screenshot: " + png.getAbsolutePath());
    }
}
