/*
 * Starts the app on a product deep link, picks options by their shown labels and checks the price
 * view, the fulfilment messages and the inseam row's two entries. Choosing the other inseam swaps
 * to a second product, whose item is added to the bag and checked at the commerce server's price.
 * shown() returns the main container's fragment and is also used by ProductPagesJobTest.
 */
package com.veldevan.shop.ui.fragment;

import android.view.ViewGroup;
import android.widget.TextView;

import com.veldevan.shop.R;
import com.veldevan.shop.harness.AppHarness;
import com.veldevan.shop.ui.activity.MainNavActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 9: a product's detail; a colour, size and inseam chosen show that SKU's price and availability; the other inseam's product goes to the bag. */
@RunWith(RobolectricTestRunner.class)
public class ProductJobTest {

    @Test
    public void colourAndSizeShowTheSkusPriceAndAvailability() throws Exception {
        AppHarness.startToMainNav("https://www.shop.example/product?product=prod1001", "United States $USD");
        AppHarness.waitFor("the product", () -> shown() instanceof ProductFragment && AppHarness.shows("Add to bag"));
        AppHarness.waitFor("the ship tab", () -> AppHarness.shows("Ship to me"));
        // Two children in the inseam row, matching the 25 and 28 inch options clicked later.
        assertEquals(2, ((ViewGroup) AppHarness.current.findViewById(R.id.product_inseams)).getChildCount());

        AppHarness.click("4");
        AppHarness.click("25\"");
        assertEquals("$69.00", ((TextView) AppHarness.current.findViewById(R.id.product_price)).getText().toString());
        assertTrue(AppHarness.texts().toString(), AppHarness.shows("Pick up: change store"));

        ((ViewGroup) AppHarness.current.findViewById(R.id.product_colours)).getChildAt(2).performClick();
        // The third colour swatch was picked by position (index 2) before size 10 is clicked.
        AppHarness.click("10");
        // Sage in 10 is out of stock online: only picking up is offered.
        assertTrue(AppHarness.texts().toString(), AppHarness.shows("Sage") && AppHarness.shows("Pick up at"));
        AppHarness.waitFor("the SKU's availability", () -> AppHarness.shows("Ship to home only"));

        // 28" is another product: its name, price and SKU.
        AppHarness.click("28\"");
        AppHarness.waitFor("the 28\" product", () -> AppHarness.shows("Studio High-Rise Legging 28\""));
        AppHarness.click("8");
        assertEquals("$108.00", ((TextView) AppHarness.current.findViewById(R.id.product_price)).getText().toString());
        AppHarness.click("Add to bag");
        AppHarness.waitFor("the added message", () -> AppHarness.dialogShows("Added to your bag"));
        AppHarness.click("Shopping bag");
        AppHarness.waitFor("the bag priced by the commerce server", () -> AppHarness.shows("$108.00 USD"));
    }

    /**
     * Null unless the current activity is MainNavActivity, so the instanceof checks in waits stay
     * false while another activity is in front.
     */
    static Object shown() {
        return AppHarness.current instanceof MainNavActivity ? AppHarness.current.getFragmentManager().findFragmentById(R.id.main_container) : null;
    }
}
