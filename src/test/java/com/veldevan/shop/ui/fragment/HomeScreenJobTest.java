/*
 * Checks the shop home and two linked pages by what they show, then the CMS preview path. With the
 * preview override on, the home requests its shop_home page, stores the page's components as tiles
 * in the local region database, and shows them. BrowseStart.home starts the app at the home, and
 * AppHarness.cms logs the requests the app made.
 */
package com.veldevan.shop.ui.fragment;

import com.veldevan.shop.harness.AppHarness;
import com.veldevan.kernel.SqliteDB;
import com.veldevan.shop.model.Config;
import com.veldevan.shop.model.Model;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 5: the shop home shows the tiles of the region database's shop_home page; its tiles open a dynamic page and a story. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenJobTest {

    @Test
    public void homeShowsTheSeedTiles() throws Exception {
        BrowseStart.home();
        AppHarness.waitFor("the hero tile", () -> AppHarness.shows("New season, new layers"));
        assertTrue(AppHarness.texts().toString(), AppHarness.shows("Shop women"));
        assertTrue(AppHarness.texts().toString(), AppHarness.shows("Jackets and tops for cooler days"));
        AppHarness.waitFor("the home's title", () -> AppHarness.shows("Shop"));
    }

    @Test
    public void helpPageAndStoryByTheirLinks() throws Exception {
        // Each page is opened by its own start of the app through its link.
        AppHarness.startToMainNav("https://www.shop.example/dynamic_page?page=help", "United States $USD");
        AppHarness.waitFor("the help page", () -> AppHarness.shows("Track an order"));
        assertTrue(AppHarness.texts().toString(), AppHarness.shows("Help") && AppHarness.shows("ORDERS") && AppHarness.shows("Shipping")
                && AppHarness.shows("POLICIES") && AppHarness.shows("Returns"));
        AppHarness.startToMainNav("https://www.shop.example/story?slug=run-club", "United States $USD");
        AppHarness.waitFor("the story", () -> AppHarness.shows("Why we run early"));
        assertTrue(AppHarness.texts().toString(), AppHarness.shows("Run club diaries") && AppHarness.shows("Sunrise laps with the run club"));
    }

    /**
     * With the CMS preview on, the shop home asks the CMS for its page (the stand-in's seed entries)
     * keeps the page's components as local tiles under the page, and shows the page's hero and cards.
     */
    @Test
    public void homeSyncsItsPageFromTheCmsPreview() throws Exception {
        BrowseStart.home();
        // The override is set between two starts, so the second start runs with the preview on.
        AppHarness.override(Config.Key.CONTENTFUL_PREVIEW_ENABLED, "true");
        AppHarness.startToMainNav(null, "United States $USD");
        // The CMS log must hold this exact request, the shop_home page with its components
        // included, answered with 200.
        String request = "GET /cms-preview/spaces/shop-space/environments/master/entries?locale=en-US&fields.tags.sys.id=app"
                + "&include=10&content_type=page&fields.slug[in]=shop_home -> 200";
        AppHarness.waitFor("the CMS page", () -> AppHarness.cms.getLog().contains(request));
        SqliteDB local = Model.getSharedInstance().getContext().getLocalRegionDB();
        // The local tiles are polled because they are written after the request. A shorts card
        // linked under the page shows the relationships were stored.
        AppHarness.waitFor("the page's tiles", () -> local.queryString("SELECT child_tile_uid FROM tile_relationship WHERE parent_tile_uid = ? AND child_tile_uid = ?",
                "cms-page-shop-home", "cms-card-shorts") != null);
        assertEquals("shop_home", local.queryString("SELECT slug FROM tile_page WHERE uid = ?", "cms-page-shop-home"));
        assertEquals("Layers for the cold months", local.queryString("SELECT title FROM tile WHERE uid = ?", "cms-hero-winter"));
        assertEquals("/product_list?product_category=women-leggings", local.queryString("SELECT invoked_route FROM tile WHERE uid = ?", "cms-card-leggings"));
        AppHarness.waitFor("the page's hero", () -> AppHarness.shows("Layers for the cold months") && AppHarness.shows("Shop jackets"));
        RecyclerView list = AppHarness.find(RecyclerView.class);
        AppHarness.waitFor("the page's cards", () -> {
            // Scrolling to the last item on each poll lays out the cards at the bottom of the list
            // so their texts can be found.
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            return AppHarness.shows("Leggings") && AppHarness.shows("Run shorts");
        });
        // The override is reset and the activities stopped so later tests in this JVM start
        // without the preview.
        AppHarness.override(Config.Key.CONTENTFUL_PREVIEW_ENABLED, "false");
        AppHarness.stopActivities();
    }
}
