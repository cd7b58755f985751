package com.veldevan.shop.ui.fragment;

import com.veldevan.shop.harness.AppHarness;
import com.veldevan.shop.service.SelectedStoreService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/** Job 10: the product list's pick-up tab asks for a store first; the store picked becomes the pick-up store. */
@RunWith(RobolectricTestRunner.class)
public class BopisStoreSelectorJobTest {

    @Test
    public void pickUpTabPicksAStore() throws Exception {
        BrowseStart.home();
        AppHarness.click("Shop women");
        AppHarness.waitFor("the women's products", () -> AppHarness.shows("All items (4)"));
        AppHarness.click("Pick up in store");
        AppHarness.waitFor("the store selector", () -> AppHarness.shows("Veldevan SoHo") && AppHarness.shows("Done"));
        AppHarness.click("Veldevan SoHo");
        AppHarness.click("Done");
        AppHarness.waitFor("the list again", () -> AppHarness.uncover() && AppHarness.shows("Pick up at Veldevan SoHo (4)"));
        assertEquals("1002", SelectedStoreService.getInstance().getBopisStore().getUid());
    }
}
