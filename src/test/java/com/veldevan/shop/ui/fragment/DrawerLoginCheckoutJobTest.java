/*
 * Checks that a guest's bag follows the shopper into the account's server order after a login from
 * the drawer, and that checkout prices that order. It uses ShoppingBagJobTest to start the app and
 * open routes, and CheckoutJobTest.addShippingAddress to add an address at the review.
 */
package com.veldevan.shop.ui.fragment;

import com.veldevan.shop.harness.AccountSteps;
import com.veldevan.shop.harness.AppHarness;
import com.veldevan.shop.ui.activity.MainNavActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Job 13 after a login from the drawer, in a class of its own: the login stays
 * with this JVM's app singletons.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h1400dp")
public class DrawerLoginCheckoutJobTest {

    /**
     * A guest's two items, then a login from the drawer: the account's order on the commerce server
     * is another one, to which the bag's items go anew; checkout's review totals that order (186.00
     * and 13% tax), before and after an address.
     */
    @Test
    public void guestBagThenDrawerLoginThenCheckout() throws Exception {
        ShoppingBagJobTest.startApp();
        AppHarness.atg.addAccount("dmitri@example.com", "Secret123!", "Dmitri", "Volkov");
        ShoppingBagJobTest.open("/add_to_bag?product=prod2002&sku=prod2002-3300-l");
        ShoppingBagJobTest.open("/add_to_bag?product=prod2001&sku=prod2001-0510-m");
        AccountSteps.drawer("Log in");
        AppHarness.type("login_email_field", "dmitri@example.com");
        AppHarness.type("login_password_field", "Secret123!");
        AppHarness.click("Log in");
        AppHarness.waitFor("the login screen to close", () -> AppHarness.uncover() && AppHarness.current instanceof MainNavActivity);
        ShoppingBagJobTest.open("/shopping_bag");
        // The two items total 186.00; 13% tax adds 24.18, giving the $210.18 USD the review shows.
        AppHarness.waitFor("the bag's subtotal", () -> AppHarness.shows("$186.00 USD"));
        AppHarness.click("Checkout");
        AppHarness.waitFor("the order's total", () -> AppHarness.shows("Place order") && AppHarness.shows("$210.18 USD"));
        CheckoutJobTest.addShippingAddress();
        // The tax and total must stay the same after the new address.
        AppHarness.waitFor("the tax and total", () -> AppHarness.shows("$24.18 USD") && AppHarness.shows("$210.18 USD"));
    }
}
