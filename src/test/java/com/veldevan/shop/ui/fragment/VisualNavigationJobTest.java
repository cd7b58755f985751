/*
 * Starts on the women's visual navigation link, taps the Tops sub-category and checks the product
 * list that opens.
 */
package com.veldevan.shop.ui.fragment;

import com.veldevan.shop.harness.AppHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 6: a category's visual navigation lists its sub-categories; one opens that category's product list. */
@RunWith(RobolectricTestRunner.class)
public class VisualNavigationJobTest {

    @Test
    public void subCategoryToItsProducts() throws Exception {
        AppHarness.startToMainNav("https://www.shop.example/category_visual_navigation?product_category=women", "United States $USD");
        AppHarness.waitFor("the women's sub-categories", () -> AppHarness.shows("Leggings") && AppHarness.shows("Jackets"));
        AppHarness.click("Tops");
        AppHarness.waitFor("the tops", () -> AppHarness.shows("Everyday Crew Tee"));
        // The jacket belongs to another sub-category, so its absence shows the list is filtered to
        // tops.
        assertFalse(AppHarness.texts().toString(), AppHarness.shows("Trail Packable Jacket"));
        // A visible ProductListFragment shows that the tap routed to the product list, not only
        // that product names appeared.
        assertTrue(AppHarness.current.getFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof ProductListFragment && f.isVisible()));
    }
}
