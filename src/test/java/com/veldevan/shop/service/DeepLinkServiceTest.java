package com.veldevan.shop.service;

import com.veldevan.shop.R;
import com.veldevan.shop.harness.AppHarness;
import com.veldevan.shop.ui.activity.MainNavActivity;
import com.veldevan.shop.ui.activity.StartupActivity;
import com.veldevan.shop.ui.fragment.BaseFragment;
import com.veldevan.shop.ui.fragment.ProductFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/** A link that opens the app opens its screen once the start is done; a link the app can't open tells so. */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkServiceTest {

    @Test
    public void linkOpensItsScreen() throws Exception {
        AppHarness.launch("https://www.shop.example/product?product=prod1001");
        AppHarness.waitFor("the rooted device warning", () -> AppHarness.shows("Continue"));
        AppHarness.click("Continue");
        AppHarness.waitFor("the region pick", () -> AppHarness.shows("United States $USD"));
        AppHarness.click("United States $USD");
        AppHarness.click("Continue");
        AppHarness.waitFor("the product", () -> shown() instanceof ProductFragment && AppHarness.shows("Add to bag"));
        assertEquals("prod1001", ((BaseFragment) shown()).getRoute().getProduct());

        AppHarness.launch(StartupActivity.class, "https://www.shop.example/no_such_screen");
        AppHarness.waitFor("the invalid link alert", () -> AppHarness.dialogShows("Sorry, this link could not be opened in the app."));
    }

    private static Object shown() {
        return AppHarness.current instanceof MainNavActivity ? AppHarness.current.getFragmentManager().findFragmentById(R.id.main_container) : null;
    }
}
