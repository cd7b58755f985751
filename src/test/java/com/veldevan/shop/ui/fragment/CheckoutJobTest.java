package com.veldevan.shop.ui.fragment;

import com.veldevan.shop.R;
import com.veldevan.shop.harness.AppHarness;
import com.veldevan.shop.ui.activity.CheckoutActivity;
import com.veldevan.shop.ui.view.LuluEditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import static org.junit.Assert.assertTrue;

/**
 * Job 13, checkout: a signed-in shopper goes from the bag to the order review, priced by the
 * commerce server (98.00 and 13% tax).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h1400dp")
public class CheckoutJobTest {

    @Test
    public void checkout() throws Exception {
        ShoppingBagJobTest.startApp();
        assertTrue(ShoppingBagJobTest.open("/add_to_bag?product=prod1001&sku=prod1001-0001-4"));
        ShoppingBagJobTest.open("/shopping_bag");
        AppHarness.atg.addAccount("ada@example.com", "Secret123!", "Ada", "Lovelace");
        // checkout asks a signed-out shopper to log in first
        AppHarness.click("Checkout");
        AppHarness.waitFor("the login", () -> AppHarness.shows("Log in"));
        ((LuluEditText) ShoppingBagJobTest.views(R.id.login_email_field).get(0)).setText("ada@example.com");
        ((LuluEditText) ShoppingBagJobTest.views(R.id.login_password_field).get(0)).setText("Secret123!");
        AppHarness.click("Log in");
        AppHarness.settle();
        ShoppingBagJobTest.open("/shopping_bag");
        AppHarness.click("Checkout");
        AppHarness.waitForActivity(CheckoutActivity.class);
        AppHarness.waitFor("the order review", () -> AppHarness.shows("Review your order") && AppHarness.shows("$110.74 USD"));
        assertTrue(AppHarness.shows("Studio High-Rise Legging 25\""));
        assertTrue(AppHarness.shows("Add shipping address"));
        assertTrue(AppHarness.shows("Place order"));
        AppHarness.screenshot(new File("target/checkout.png"));
    }
}
