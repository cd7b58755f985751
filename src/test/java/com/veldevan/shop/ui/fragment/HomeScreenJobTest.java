package com.veldevan.shop.ui.fragment;

import com.veldevan.shop.harness.AppHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

/** Job 5: the shop home shows the tiles of the region database's shop_home page. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenJobTest {

    @Test
    public void homeShowsTheSeedTiles() throws Exception {
        BrowseStart.home();
        AppHarness.waitFor("the hero tile", () -> AppHarness.shows("New season, new layers"));
        assertTrue(AppHarness.texts().toString(), AppHarness.shows("Shop women"));
        assertTrue(AppHarness.texts().toString(), AppHarness.shows("Jackets and tops for cooler days"));
    }
}
