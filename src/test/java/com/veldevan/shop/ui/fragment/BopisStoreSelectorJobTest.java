/*
 * Picks a pick-up store from the product list's pick-up tab and follows it through a pick-up add
 * to the bag. Picking Veldevan SoHo makes it the selected store service's pick-up store, uid 1002,
 * and the list's tab then names that store. The product screen's pick-up add sends the same store
 * to the commerce server, and the bag row shows it.
 */
package com.veldevan.shop.ui.fragment;

import com.veldevan.shop.harness.AppHarness;
import com.veldevan.shop.service.SelectedStoreService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/** Job 10: the product list's pick-up tab asks for a store first; the store picked becomes the pick-up store, which a product's pick-up add takes to the bag. */
@RunWith(RobolectricTestRunner.class)
public class BopisStoreSelectorJobTest {

    @Test
    public void pickUpTabPicksAStore() throws Exception {
        BrowseStart.home();
        AppHarness.click("Shop women");
        // Four women's products are listed before any store is chosen.
        AppHarness.waitFor("the women's products", () -> AppHarness.shows("All items (4)"));
        AppHarness.click("Pick up in store");
        AppHarness.waitFor("the store selector", () -> AppHarness.shows("Veldevan SoHo") && AppHarness.shows("Done"));
        AppHarness.click("Veldevan SoHo");
        AppHarness.click("Done");
        // The list comes back, and its pick-up tab now names the store and counts all four
        // products.
        AppHarness.waitFor("the list again", () -> AppHarness.uncover() && AppHarness.shows("Pick up at Veldevan SoHo (4)"));
        // The store picked is kept as the pick-up store.
        assertEquals("1002", SelectedStoreService.getInstance().getBopisStore().getUid());

        // The product screen's pick-up add takes that store to the commerce server and the bag.
        AppHarness.click("Studio High-Rise Legging 25\"");
        AppHarness.waitFor("the product", () -> AppHarness.shows("Add to bag"));
        // A size (8) and a length (25") are chosen before the pick-up option.
        AppHarness.click("8");
        AppHarness.click("25\"");
        AppHarness.click("Pick up: change store");
        AppHarness.click("Add to bag");
        AppHarness.waitFor("the added message", () -> AppHarness.dialogShows("Added to your bag for pickup"));
        AppHarness.click("Shopping bag");
        // The bag row shows the price and the pick-up store.
        AppHarness.waitFor("the bag row's store", () -> AppHarness.shows("$98.00 USD") && AppHarness.shows("Shipping to Veldevan SoHo"));
    }
}
