/*
 * Points the search service's address at a closed local port before opening the search screen, so
 * every request fails. The screen then falls back to the app's own products and stores. Each typed
 * term is followed by two seconds of looper time so the delayed search runs, and the tests then
 * poll for the expected names.
 */
package com.veldevan.shop.ui.fragment;

import com.veldevan.shop.Controller;
import com.veldevan.shop.Route;
import com.veldevan.shop.harness.AppHarness;
import com.veldevan.shop.model.Config;
import com.veldevan.shop.ui.activity.BaseActivity;
import com.veldevan.shop.util.CallingContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 8: with the search service out of reach, the search screen finds the products and the stores matching the text in the app's own data. */
@RunWith(RobolectricTestRunner.class)
public class SearchOfflineJobTest {

    @Test
    public void searchFallsBackToLocalProducts() throws Exception {
        openSearchOffline();
        AppHarness.type("search_input", "Crew");
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        AppHarness.waitFor("the local match", () -> AppHarness.shows("Everyday Crew Tee"));
        // Only matching items show; the legging does not contain Crew.
        assertFalse(AppHarness.texts().toString(), AppHarness.shows("Studio High-Rise Legging 25\""));

        AppHarness.type("search_input", "SoHo");
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        AppHarness.waitFor("the local store", () -> AppHarness.shows("Veldevan SoHo"));
        // A new term replaces the earlier results rather than adding to them.
        assertFalse(AppHarness.texts().toString(), AppHarness.shows("Everyday Crew Tee"));
    }

    @Test
    public void giftCardsShowTheirLowestPriceAsStartingPrice() throws Exception {
        openSearchOffline();
        // the seed's gift cards are sold from $25 to $100
        AppHarness.type("search_input", "Gift");
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        AppHarness.waitFor("the gift cards", () -> AppHarness.shows("E-Gift Card"));
        // The lowest of the cards' prices, $25, leads the starting price; startsWith allows
        // whatever text follows it.
        assertTrue(AppHarness.texts().toString(), AppHarness.texts().stream().anyMatch(text -> text.startsWith("Starting at $25")));
    }

    /** Opens the search screen with the search service out of reach. */
    private static void openSearchOffline() throws Exception {
        BrowseStart.home();
        // nothing listens on port 1 of this machine: the search request fails
        AppHarness.override(Config.Key.SEARCH_API_PATH, "http://127.0.0.1:1/search-api/");
        Route route = new Route("/product_search", new CallingContext((BaseActivity) AppHarness.current));
        route.enableModal();
        Controller.getInstance().handleRoute(route);
        AppHarness.pump();
    }
}
