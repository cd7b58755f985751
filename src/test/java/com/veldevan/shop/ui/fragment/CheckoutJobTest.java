package com.veldevan.shop.ui.fragment;

import com.veldevan.shop.harness.AppHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import static org.junit.Assert.assertTrue;

/** Job 13, checkout: from the bag to the order. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h1400dp")
public class CheckoutJobTest {

    @Test
    public void checkout() throws Exception {
        ShoppingBagJobTest.startApp();
        assertTrue(ShoppingBagJobTest.open("/add_to_bag?product=prod1001&sku=prod1001-0001-4"));
        ShoppingBagJobTest.open("/shopping_bag");
        AppHarness.click("Checkout");
        AppHarness.settle();
        System.out.println("TEXTS " + AppHarness.current + " " + AppHarness.texts());
        AppHarness.screenshot(new File("target/checkout1.png"));
    }
}
