/*
 * Checks the NGC cart requests that the bag's sync makes once NGC is on. Each add_to_bag link goes
 * through Controller's route handling. since() returns the NGC log entries after a saved index, so
 * each phase sees only its own calls. The first add finds no cart (404) and creates one (201). The
 * second add, after a wait past the sync's throttle, fetches the existing cart with a single GET
 * that returns 200.
 */
package com.veldevan.shop.network.ngcapi;

import com.veldevan.shop.Controller;
import com.veldevan.shop.Route;
import com.veldevan.shop.harness.AppHarness;
import com.veldevan.shop.model.Config;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** With NGC on, the bag's sync fetches the shopper's cart, and creates it when there is none. */
@RunWith(RobolectricTestRunner.class)
public class NGCGetCartAPITest {

    /**
     * from is a log size taken earlier, so the view covers only entries appended after it.
     */
    private static List<String> since(int from) {
        List<String> log = AppHarness.ngc.getLog();
        return log.subList(from, log.size());
    }

    private static void addToBag(String link) throws Exception {
        // handleRoute must accept the link, or nothing reaches the bag.
        assertTrue(Controller.getInstance().handleRoute(Route.parse("https://www.shop.example" + link, null)));
        AppHarness.settle();
    }

    @Test
    public void bagSyncFetchesTheCartCreatingItOn404() throws Exception {
        AppHarness.startToMainNav();
        AppHarness.override(Config.Key.NGC_ENABLED, "true");
        int start = AppHarness.ngc.getLog().size();

        addToBag("/add_to_bag?product=prod1001&sku=prod1001-0001-4");
        AppHarness.waitFor("the created cart", () -> since(start).size() == 2);
        List<String> calls = since(start);
        // The comma-separated list is URL-encoded: %2C is a comma.
        String included = "included=lineItems%2Cpayments%2Cpromotions%2CshippingAddresses%2CshippingMethods";
        assertTrue(calls.toString(), calls.get(0).startsWith("GET /ngc/carts?locale=en_US&" + included + "&filter=cartType") && calls.get(0).endsWith("-> 404"));
        assertTrue(calls.toString(), calls.get(1).startsWith("POST /ngc/carts?locale=en_US&" + included) && calls.get(1).endsWith("-> 201"));

        // the next sync finds that cart: nothing created
        int next = AppHarness.ngc.getLog().size();
        Thread.sleep(2100); // past the bag sync's throttle after a success
        addToBag("/add_to_bag?product=prod1003&sku=prod1003-0002-4");
        AppHarness.waitFor("the fetched cart", () -> since(next).size() >= 1);
        // Settles before counting, so any late extra call would show up and fail the size check.
        AppHarness.settle();
        calls = since(next);
        assertEquals(calls.toString(), 1, calls.size());
        assertTrue(calls.toString(), calls.get(0).startsWith("GET /ngc/carts?") && calls.get(0).endsWith("-> 200"));
    }
}
