package com.veldevan.shop.harness;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.Button;

import com.veldevan.shop.ui.activity.MainNavActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start command (run.sh): runs the app from its launcher against the stand-ins to the main
 * navigation, follows the deep link given in the system property app.link, prints the texts on
 * screen and writes target/app-run.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRun {

    @Test
    public void run() throws Exception {
        String link = System.getProperty("app.link");
        AppHarness.launch(link == null || link.isEmpty() ? null : link);
        AppHarness.waitFor("the rooted device warning", () -> AppHarness.shows("Continue"));
        AppHarness.click("Continue");
        // first start: the user picks a region (system property app.region, else the United States)
        String region = System.getProperty("app.region", "United States $USD");
        AppHarness.waitFor("the region pick", () -> AppHarness.shows(region));
        AppHarness.click(region);
        AppHarness.click("Continue");
        AppHarness.waitForActivity(MainNavActivity.class);
        AppHarness.settle();
        System.out.println("=== on screen ===");
        for (String text : AppHarness.texts()) {
            System.out.println(text);
        }
        File png = new File("target/app-run.png");
        AppHarness.screenshot(png);
        System.out.println("=== screenshot: " + png.getAbsolutePath());
    }
}
