package com.veldevan.shop.ui.fragment;

import com.veldevan.shop.Controller;
import com.veldevan.shop.Route;
import com.veldevan.shop.harness.AppHarness;
import com.veldevan.shop.model.Config;
import com.veldevan.shop.model.DataObject;
import com.veldevan.shop.model.DataObjectFilter;
import com.veldevan.shop.model.ProductAssortment;
import com.veldevan.shop.model.ProductColor;
import com.veldevan.shop.ui.activity.BaseActivity;
import com.veldevan.shop.util.CallingContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Job 7: an assortment's product list (assortments switched on, the list service on the commerce
 * host) narrowed by a colour from its filters. It ends with the list stopped and assortments off:
 * a list left started hears the next test's database updates in the same JVM and asks for its
 * assortment again before that app's region database is in, saving copies of its products that a
 * category list then counts twice.
 */
@RunWith(RobolectricTestRunner.class)
public class ProductFilterJobTest {

    @Test
    public void assortmentNarrowedByAColour() throws Exception {
        BrowseStart.home();
        AppHarness.override(Config.Key.LUCIDWORKS_ASSORTMENTS_ENABLED, "true");
        Controller.getInstance().handleRoute(Route.parse("/product_list?fusion_id=women", new CallingContext((BaseActivity) AppHarness.current)));
        AppHarness.waitFor("the women's assortment", () -> AppHarness.shows("All items (4)") && AppHarness.shows("Filter"));
        // each product is linked to its own colours in the assortment
        ProductAssortment women = new ProductAssortment((DataObject) null).findByFusionId("women", null, null);
        DataObjectFilter jacket = new DataObjectFilter();
        jacket.descriptionContains = women.getUid();
        jacket.regionCode = "prod1004";
        List<String> colours = new ArrayList<>();
        for (ProductColor colour : new ProductColor(women).<ProductColor>findAll(jacket)) {
            colours.add(colour.getUid());
        }
        Collections.sort(colours);
        assertEquals(Arrays.asList("prod1004_0001", "prod1004_6230"), colours);

        AppHarness.click("Filter");
        AppHarness.waitFor("the filters", () -> AppHarness.shows("Colour"));
        AppHarness.click("Colour");
        AppHarness.click("olive");
        AppHarness.waitFor("the narrowed count", () -> AppHarness.shows("Show 1 items"));
        AppHarness.click("Show 1 items");
        AppHarness.waitFor("the filtered list", () -> AppHarness.uncover() && AppHarness.shows("All items (1)"));
        assertTrue(AppHarness.texts().toString(), AppHarness.shows("Trail Packable Jacket") && AppHarness.shows("Olive"));
        assertFalse(AppHarness.texts().toString(), AppHarness.shows("Studio High-Rise Legging 25\""));
        AppHarness.override(Config.Key.LUCIDWORKS_ASSORTMENTS_ENABLED, "false");
        AppHarness.stopActivities();
    }
}
