/*
 * Each test opens the search screen as a modal over the shop home, types into its input and
 * advances the main looper two seconds so the screen's delayed search runs. It then polls for
 * product or store names. The harness's search service log is checked for the query string sent,
 * including the paging parameters. One test backgrounds the app before searching again and pricing
 * a bag.
 */
package com.veldevan.shop.ui.fragment;

import com.veldevan.shop.Controller;
import com.veldevan.shop.Route;
import com.veldevan.shop.harness.AppHarness;
import com.veldevan.shop.ui.activity.BaseActivity;
import com.veldevan.shop.util.CallingContext;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 8: the search screen from the shop home (as its search button routes), a search with results and one with none, a search run past its first page. */
@RunWith(RobolectricTestRunner.class)
public class SearchJobTest {

    @Test
    public void searchWithResultsThenNone() throws Exception {
        openSearch();
        AppHarness.type("search_input", "tee");
        pause();
        AppHarness.waitFor("the tees", () -> AppHarness.shows("Everyday Crew Tee") && AppHarness.shows("Everyday Pocket Tee"));
        // The jacket does not match tee, so its absence shows the list holds only the results.
        assertFalse(AppHarness.texts().toString(), AppHarness.shows("Trail Packable Jacket"));

        // two words reach the search service, encoded
        AppHarness.type("search_input", "lined short");
        pause();
        // Each log line ends with the status; the space is sent as %20, and the term sits between
        // other parameters.
        AppHarness.waitFor("the search service's answer", () -> AppHarness.search.getLog().stream().anyMatch(line -> line.contains("&Ntt=lined%20short&") && line.endsWith("-> 200")));
        AppHarness.waitFor("the short", () -> AppHarness.shows("Run Lined Short 7\""));

        AppHarness.type("search_input", "zzqx");
        pause();
        AppHarness.waitFor("no results", () -> AppHarness.shows("No results found"));
    }

    @Test
    public void searchScrolledToItsSecondPage() throws Exception {
        openSearch();
        AppHarness.type("search_input", "sock");
        pause();
        AppHarness.waitFor("the first page", () -> AppHarness.shows("Ankle Sock 01"));
        // The first request carries no offset, so page[offset] is not yet in the log.
        assertFalse(String.join("\n", AppHarness.search.getLog()), String.join("\n", AppHarness.search.getLog()).contains("page[offset]"));

        // scrolled to the end: the list asks for the next page
        RecyclerView list = AppHarness.find(RecyclerView.class);
        // Scrolling again on every poll keeps the last row in view as pages arrive; sock 21 exists
        // only past the first 20.
        AppHarness.waitFor("the second page", () -> {
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            return AppHarness.shows("Ankle Sock 21");
        });
        // With a limit of 20, the second request asks for offset 20, that is, items 21 to 40.
        assertTrue(String.join("\n", AppHarness.search.getLog()), String.join("\n", AppHarness.search.getLog()).contains("Ntt=sock&page[limit]=20&page[offset]=20&"));

        // the next search, a single page, lists the stores it matches
        AppHarness.type("search_input", "soho");
        pause();
        AppHarness.waitFor("the store", () -> AppHarness.shows("Veldevan SoHo"));
    }

    /** Back from five seconds in the background: a search reaches the search service, and a bag change the commerce server. */
    @Test
    public void searchAndBagAfterTheBackground() throws Exception {
        openSearch();
        AppHarness.type("search_input", "tights");
        pause();
        AppHarness.waitFor("the tights", () -> AppHarness.shows("Studio High-Rise Legging 25\""));
        // Five seconds in the background; the same screen must then still reach both services.
        AppHarness.background(5);
        AppHarness.type("search_input", "commute");
        pause();
        AppHarness.waitFor("the shirt", () -> AppHarness.shows("Commute Button-Down Shirt"));
        // Adds prod1003 to the bag through the bag test's link helper, which settles the app after
        // routing.
        ShoppingBagJobTest.open("/add_to_bag?product=prod1003&sku=prod1003-0002-4");
        ShoppingBagJobTest.open("/shopping_bag");
        // 39.00 is prod1003's price as the commerce server gives it.
        AppHarness.waitFor("the bag priced by the commerce server", () -> AppHarness.shows("$39.00 USD"));
    }

    /** From the shop home, the search screen opened over it, as the search icon opens it. */
    private static void openSearch() throws Exception {
        BrowseStart.home();
        Route route = new Route("/product_search", new CallingContext((BaseActivity) AppHarness.current));
        // Marked modal before the route is handled, so the screen opens over the home.
        route.enableModal();
        Controller.getInstance().handleRoute(route);
        // Lets the screen attach before the test types into it.
        AppHarness.pump();
    }

    /** The user stops typing: the screen's search runs after its quiet period. */
    private static void pause() {
        // Advances the main looper's clock two seconds and runs the tasks due in that span, so the
        // delayed search runs without real waiting.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    }
}
