package com.veldevan.shop.ui.fragment;

import com.veldevan.shop.R;
import com.veldevan.shop.harness.AppHarness;
import com.veldevan.shop.ui.view.LuluEditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import static org.junit.Assert.assertTrue;

/**
 * Job 13, checkout: a signed-in shopper with an item to pick up goes from the bag to the order
 * review, priced by the commerce server (39.00 and 13% tax), pays with a gift card covering the
 * total and places the order: the confirmation shows the number the commerce server gave it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h1400dp")
public class CheckoutJobTest {

    @Test
    public void checkout() throws Exception {
        ShoppingBagJobTest.startApp();
        // the key the app signs its gift-card requests with (a deployment secret, not shipped)
        AppHarness.override(com.veldevan.shop.model.Config.Key.ATG_GIFT_CARD_SECURE_API_KEY, "gift-card-key");
        AppHarness.atg.addAccount("ada@example.com", "Secret123!", "Ada", "Lovelace");
        AppHarness.atg.addGiftCard("6006491234567890123", "1234", "500.00");
        assertTrue(ShoppingBagJobTest.open("/add_to_bopis_bag?product=prod1003&sku=prod1003-0002-4&store=1001"));
        ShoppingBagJobTest.open("/shopping_bag");
        // checkout asks a signed-out shopper to log in first
        AppHarness.click("Checkout");
        AppHarness.waitFor("the login", () -> AppHarness.shows("Log in"));
        ((LuluEditText) ShoppingBagJobTest.views(R.id.login_email_field).get(0)).setText("ada@example.com");
        ((LuluEditText) ShoppingBagJobTest.views(R.id.login_password_field).get(0)).setText("Secret123!");
        AppHarness.click("Log in");
        AppHarness.settle();
        // the login screen, finished, gives way, and the checkout waiting on the login goes on
        AppHarness.uncover();
        AppHarness.settle();
        ShoppingBagJobTest.open("/shopping_bag");
        AppHarness.click("Checkout");
        AppHarness.waitFor("the order review", () -> AppHarness.shows("Review your order") && AppHarness.shows("$44.07 USD"));
        assertTrue(AppHarness.shows("Store pick-up"));
        assertTrue(AppHarness.shows("Veldevan Union Square"));
        assertTrue(AppHarness.shows("Everyday Crew Tee"));

        AppHarness.click("Add a gift card");
        AppHarness.waitFor("the gift card form", () -> AppHarness.shows("Add gift card"));
        ((LuluEditText) ShoppingBagJobTest.views(R.id.gift_card_number).get(0)).setText("6006491234567890123");
        ((LuluEditText) ShoppingBagJobTest.views(R.id.gift_card_verification_value).get(0)).setText("1234");
        AppHarness.click("Done");
        AppHarness.uncover();
        AppHarness.waitFor("the gift card on the order", () -> AppHarness.shows("0123") && AppHarness.shows("Place order"));
        AppHarness.click("Place order");
        AppHarness.waitFor("the confirmation", () -> !AppHarness.atg.submittedOrders().isEmpty()
                && AppHarness.shows(AppHarness.atg.submittedOrders().get(0)));
        AppHarness.screenshot(new File("target/checkout.png"));
    }
}
