package com.veldevan.shop.ui.fragment;

import com.veldevan.shop.harness.AppHarness;
import com.veldevan.shop.ui.activity.MainNavActivity;

/** The browse job tests' start: the launcher to the shop home, answering as a first-start user. */
final class BrowseStart {

    private BrowseStart() {
    }

    static void home() throws Exception {
        AppHarness.launch(null);
        AppHarness.waitFor("the rooted device warning", () -> AppHarness.shows("Continue"));
        AppHarness.click("Continue");
        AppHarness.waitFor("the region pick", () -> AppHarness.shows("United States $USD"));
        AppHarness.click("United States $USD");
        AppHarness.click("Continue");
        AppHarness.waitForActivity(MainNavActivity.class);
        AppHarness.settle();
    }
}
