/*
 * Drives the product page through two journeys. Each starts the app at a product URL in the United
 * States $USD region and waits for a ProductFragment showing Add to bag before clicking anything.
 * The first picks a size and a length, reads features and care, goes back to the WWMT attributes
 * and the fabric's details, then goes back again to the instalment offer. That offer needs the
 * Klarna switch, so it is turned on right after start. The second checks that a colour without
 * fabric content still shows the style's fabric text among its features.
 */
package com.veldevan.shop.ui.fragment;

import com.veldevan.shop.harness.AppHarness;
import com.veldevan.shop.model.Config;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

/** Job 9: from a product's page with a SKU chosen, its features and care, its WWMT attributes; then its instalment offer (Klarna on). */
@RunWith(RobolectricTestRunner.class)
public class ProductPagesJobTest {

    @Test
    public void featuresAndInstalments() throws Exception {
        AppHarness.startToMainNav("https://www.shop.example/product?product=prod1001", "United States $USD");
        AppHarness.override(Config.Key.KLARNA_ENABLED, "true");
        AppHarness.waitFor("the product", () -> ProductJobTest.shown() instanceof ProductFragment && AppHarness.shows("Add to bag"));
        // A size and a length are both chosen, so one SKU is set before the features are read.
        AppHarness.click("4");
        AppHarness.click("25\"");
        AppHarness.click("Product features");
        AppHarness.waitFor("the features", () -> AppHarness.shows("Care"));
        assertTrue(AppHarness.texts().toString(), AppHarness.shows("Machine wash cold") && AppHarness.shows("Body: 81% Nylon, 19% Lycra elastane"));

        AppHarness.back();
        // the style's WWMT attributes: Designed for, Fabric (with its details), Fit
        AppHarness.waitFor("the attributes", () -> AppHarness.shows("Designed for") && AppHarness.shows("Fit"));
        AppHarness.click("Fabric");
        AppHarness.waitFor("the fabric's details", () -> AppHarness.shows("Four-way stretch") && AppHarness.shows("Sweat-wicking"));

        // Each back leaves the page just opened, so the next link is clicked on the page beneath
        // it.
        AppHarness.back();
        AppHarness.click("4 interest-free payments");
        AppHarness.waitFor("the instalment offer", () -> AppHarness.shows("No fees"));
        assertTrue(AppHarness.texts().toString(), AppHarness.shows("Subject to approval") && AppHarness.shows("Terms and conditions"));
    }

    @Test
    public void featuresShowTheStylesFabricWhenTheColourHasNoFabricContent() throws Exception {
        AppHarness.startToMainNav("https://www.shop.example/product?product=prod2001", "United States $USD");
        AppHarness.waitFor("the product", () -> ProductJobTest.shown() instanceof ProductFragment && AppHarness.shows("Add to bag"));
        // Only a size is picked for this product.
        AppHarness.click("M");
        AppHarness.click("Product features");
        AppHarness.waitFor("the features", () -> AppHarness.shows("Care"));
        assertTrue(AppHarness.texts().toString(), AppHarness.shows("Lightweight, four-way stretch and water-repellent.") && AppHarness.shows("Sweat-wicking"));
    }
}
