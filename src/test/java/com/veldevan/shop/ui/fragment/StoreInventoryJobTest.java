/*
 * Opens a product, picks size 4 and the 25" length, and taps Find in store. It then checks the
 * store list and the request logged by the harness's inventory service. The second test turns the
 * EIS inventory flag on and sets the SKU's stock to zero at every store first. Afterwards it
 * restores the flag and the quantities, since the harness's services and config outlive one test
 * in the same JVM.
 */
package com.veldevan.shop.ui.fragment;

import com.veldevan.shop.harness.AppHarness;
import com.veldevan.shop.model.Config;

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
        // Size 4 with the 25" length is SKU prod1001-0001-4, the skuId the logged request carries.
        AppHarness.click("4");
        AppHarness.click("25\"");
        AppHarness.click("Find in store");
        // The seed's stores count no stock live (no RFID): the shopper is told to call.
        AppHarness.waitFor("the stores' stock", () -> AppHarness.shows("Veldevan SoHo") && AppHarness.shows("Size: 4") && AppHarness.shows("Call the store for stock"));
        assertTrue(AppHarness.inventory.getLog().toString(),
                AppHarness.inventory.getLog().contains("GET /store-inventory/v1/Stores/Inventory?origin=shopapp&skuId=prod1001-0001-4 -> 200"));
    }

    /** With the EIS store inventory on, Yantriks answers; 204 (no store holds the SKU) leaves no store to list. */
    @Test
    public void yantriksWithNoStoreHoldingTheSku() throws Exception {
        AppHarness.startToMainNav("https://www.shop.example/product?product=prod1001", "United States $USD");
        // Turned on after start-up but before Find in store, so the tap takes the EIS path.
        AppHarness.override(Config.Key.EIS_STORE_INVENTORY_ENABLED, "true");
        String[] stores = {"1001", "1002", "1003", "2001", "2002"};
        int[] quantities = new int[stores.length];
        for (int i = 0; i < stores.length; i++) {
            // The old quantity is kept so it can be put back at the end.
            quantities[i] = AppHarness.inventory.getQuantity(stores[i], "prod1001-0001-4");
            AppHarness.inventory.setQuantity(stores[i], "prod1001-0001-4", 0);
        }
        AppHarness.waitFor("the product", () -> ProductJobTest.shown() instanceof ProductFragment && AppHarness.shows("Add to bag"));
        AppHarness.click("4");
        AppHarness.click("25\"");
        AppHarness.click("Find in store");
        AppHarness.waitFor("Yantriks' answer", () -> AppHarness.inventory.getLog().contains(
                "GET /yantriks/eis-supply/inventory-services/search//prod1001-0001-4/EACH/ -> 204"));
        AppHarness.waitFor("the empty state", () -> AppHarness.shows("Out of stock"));
        // The size is still shown, but no store row is.
        assertTrue(AppHarness.texts().toString(), AppHarness.shows("Size: 4") && !AppHarness.shows("Veldevan SoHo"));
        // as found, for the other test in this JVM
        AppHarness.override(Config.Key.EIS_STORE_INVENTORY_ENABLED, "false");
        for (int i = 0; i < stores.length; i++) {
            AppHarness.inventory.setQuantity(stores[i], "prod1001-0001-4", quantities[i]);
        }
        AppHarness.stopActivities();
    }
}
