package com.veldevan.shop.ui.fragment;

import com.veldevan.shop.harness.AppHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertTrue;

/** Job 10: find in store asks the inventory service for the chosen SKU and lists the stores. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the store list lays its rows out with real text measures
public class StoreInventoryJobTest {

    @Test
    public void findInStoreShowsTheStoresStock() throws Exception {
        AppHarness.startToMainNav("https://www.shop.example/product?product=prod1001", "United States $USD");
        AppHarness.waitFor("the product", () -> ProductJobTest.shown() instanceof ProductFragment && AppHarness.shows("Add to bag"));
        AppHarness.click("4");
        AppHarness.click("25\"");
        AppHarness.click("Find in store");
        AppHarness.waitFor("the stores", () -> AppHarness.shows("Veldevan SoHo"));
        // The seed's stores count no stock live (no RFID): the shopper is told to call.
        assertTrue(AppHarness.texts().toString(), AppHarness.shows("Size: 4") && AppHarness.shows("Call the store for stock"));
        assertTrue(AppHarness.inventory.getLog().toString(),
                AppHarness.inventory.getLog().contains("GET /store-inventory/v1/Stores/Inventory?origin=shopapp&skuId=prod1001-0001-4 -> 200"));
    }
}
