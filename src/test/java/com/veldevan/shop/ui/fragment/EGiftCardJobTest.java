/*
 * Opens the gift card product list by deep link in the United States region, picks E-gift cards,
 * and checks the exact URL the web view loaded: the ref plus the region's locale en_US and
 * currency USD.
 */
package com.veldevan.shop.ui.fragment;

import android.webkit.WebView;

import com.veldevan.shop.harness.AppHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Job 11: the gift-card list's e-gift cards open the e-gift card web page for the region's locale and currency. */
@RunWith(RobolectricTestRunner.class)
public class EGiftCardJobTest {

    @Test
    public void eGiftCardPageForTheRegion() throws Exception {
        AppHarness.startToMainNav("https://www.shop.example/gift_card_product_list", "United States $USD");
        AppHarness.waitFor("the gift card list", () -> AppHarness.shows("E-gift cards"));
        AppHarness.click("E-gift cards");
        // The web view exists only once the page opens, so the test waits for it before reading
        // its last URL.
        AppHarness.waitFor("the e-gift card page", () -> AppHarness.find(WebView.class) != null);
        WebView web = AppHarness.find(WebView.class);
        assertNotNull(web);
        assertEquals("https://www.shop.example/e-gift-card?ref=ShopAppAndroid&locale=en_US&currencyCode=USD", shadowOf(web).getLastLoadedUrl());
    }
}
