package com.veldevan.shop.ui.fragment;

import com.veldevan.shop.R;
import com.veldevan.shop.harness.AppHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import static org.junit.Assert.assertTrue;

/**
 * Job 13, checkout v2: CheckoutJobTest's path, in a class of its own: a second start of the app in one
 * JVM finds the first one's login.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h1400dp")
public class CheckoutV2JobTest {

    /** The same path with the v2 setting on goes through CheckoutFragmentV2 and its adapters. */
    @Test
    public void checkoutV2() throws Exception {
        AppHarness.override(com.veldevan.shop.model.Config.Key.CHECKOUT_V2_ENABLED, "true");
        CheckoutJobTest.toOrderReview(CheckoutJobTest.BOPIS_TEE, "$44.07 USD");
        assertTrue(AppHarness.current.getFragmentManager().findFragmentById(R.id.main_container) instanceof CheckoutFragmentV2);
        assertTrue(AppHarness.shows("Review your order"));
        AppHarness.screenshot(new File("target/checkout-v2.png"));
        CheckoutJobTest.payByGiftCard();
    }
}
