/*
 * Opens the women's category from home and checks its four-item count. It then applies the
 * high-to-low sort and checks the new order by where the titles fall in the screen's texts.
 */
package com.veldevan.shop.ui.fragment;

import com.veldevan.shop.harness.AppHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

/** Job 7: a category's product list from the shop home, then a sort changing its order. */
@RunWith(RobolectricTestRunner.class)
public class ProductListJobTest {

    @Test
    public void categoryListSorted() throws Exception {
        BrowseStart.home();
        AppHarness.click("Shop women");
        AppHarness.waitFor("the women's products", () -> AppHarness.shows("Everyday Crew Tee"));
        assertTrue(AppHarness.texts().toString(), AppHarness.shows("All items (4)"));

        AppHarness.click("Featured");
        AppHarness.waitFor("the sort options", () -> AppHarness.shows("Price: high to low"));
        AppHarness.click("Price: high to low");
        AppHarness.click("Save");
        AppHarness.waitFor("the sorted list", () -> AppHarness.uncover() && AppHarness.shows("Trail Packable Jacket"));
        java.util.List<String> texts = AppHarness.texts();
        assertTrue(texts.toString(), texts.contains("Price: high to low"));
        // indexOf gives screen order; an absent jacket would give -1 and pass this check, which is
        // why the wait above requires the jacket to be shown.
        assertTrue(texts.toString(), texts.indexOf("Trail Packable Jacket") < texts.indexOf("Studio High-Rise Legging 28\""));
    }
}
