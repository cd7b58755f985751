package com.veldevan.shop.ui.fragment;

import com.veldevan.shop.harness.AppHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
    }

    @Test
    public void helpPageAndStoryByTheirLinks() throws Exception {
        AppHarness.startToMainNav("https://www.shop.example/dynamic_page?page=help", "United States $USD");
        AppHarness.waitFor("the help page", () -> AppHarness.shows("Track an order"));
        assertTrue(AppHarness.texts().toString(), AppHarness.shows("Help") && AppHarness.shows("ORDERS") && AppHarness.shows("Shipping")
                && AppHarness.shows("POLICIES") && AppHarness.shows("Returns"));
        AppHarness.startToMainNav("https://www.shop.example/story?slug=run-club", "United States $USD");
        AppHarness.waitFor("the story", () -> AppHarness.shows("Why we run early"));
        assertTrue(AppHarness.texts().toString(), AppHarness.shows("Run club diaries") && AppHarness.shows("Sunrise laps with the run club"));
    }
}
