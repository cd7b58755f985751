/*
 * Opens the gift card product list by deep link, picks Gift cards, and checks that a visible
 * AddPhysicalGiftCardFragment shows a $50 amount.
 */
package com.veldevan.shop.ui.fragment;

import com.veldevan.shop.harness.AppHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

/** Job 11: the gift-card product list offers gift cards and e-gift cards; gift cards open the physical card's page with its amounts. */
@RunWith(RobolectricTestRunner.class)
public class GiftCardJobTest {

    @Test
    public void giftCardListOpensThePhysicalCard() throws Exception {
        AppHarness.startToMainNav("https://www.shop.example/gift_card_product_list", "United States $USD");
        AppHarness.waitFor("the gift card list", () -> AppHarness.shows("E-gift cards"));
        AppHarness.click("Gift cards");
        AppHarness.waitFor("the card's amounts", () -> AppHarness.shows("$50"));
        // The screen's texts are the failure message, and the fragment must be both present and
        // visible.
        assertTrue(AppHarness.texts().toString(), AppHarness.current.getFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof AddPhysicalGiftCardFragment && f.isVisible()));
    }
}
