/*
 * Checks that a guest bag with a picked pick-up store survives a later login and reaches
 * checkout's review with no thread throwing an uncaught exception. The default uncaught handler is
 * swapped for one that records each throwable and still forwards it to the previous handler. The
 * finally block puts that handler back, so later tests in the same JVM run with it again.
 */
package com.veldevan.shop.ui.fragment;

import com.veldevan.shop.harness.AccountSteps;
import com.veldevan.shop.harness.AppHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Job 15 with a bag: a class of its own, since the store it picks stays with this JVM's
 * app singletons and a later test's app would start with it.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginWithBagJobTest {

    /**
     * A guest's bag, a pick-up store picked (the app opens its data anew for the store), then a
     * login from the drawer: the syncs the login queues find no shipping method chosen, and no
     * thread of the app dies of it (a device would end the app); checkout's review then shows.
     */
    @Test
    public void logInWithABagAfterPickingAStore() throws Exception {
        ShoppingBagJobTest.startApp();
        // A copy-on-write list, because the handler can run on any app thread while the test
        // thread reads the list at the end.
        java.util.List<Throwable> died = new java.util.concurrent.CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler app = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> { died.add(e); if (app != null) app.uncaughtException(thread, e); });
        try {
            AppHarness.atg.addAccount("ada@example.com", "Secret123!", "Ada", "Lovelace");
            assertTrue(ShoppingBagJobTest.open("/add_to_bag?product=prod1001&sku=prod1001-0001-4"));
            AccountSteps.open(AccountSteps.route("bopis_store_selector"));
            AppHarness.waitFor("the stores", () -> AppHarness.shows("Veldevan SoHo"));
            AppHarness.click("Veldevan SoHo");
            AppHarness.click("Done");
            AccountSteps.logIn("ada@example.com", "Secret123!");
            ShoppingBagJobTest.open("/shopping_bag");
            AppHarness.click("Checkout");
            AppHarness.waitFor("the order review", () -> AppHarness.shows("Review your order") && AppHarness.shows("Place order"));
            // Compared with an empty list so a failure prints every recorded throwable.
            assertEquals(List.of(), died);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(app);
        }
    }

}
