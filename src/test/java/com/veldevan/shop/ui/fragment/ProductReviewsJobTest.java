/*
 * Starts the app on a product link and waits for the detail screen. Only then does it put a review
 * on the harness's commerce server and tap Reviews, so the review shown can only have come from a
 * fetch made after the detail was already up.
 */
package com.veldevan.shop.ui.fragment;

import com.veldevan.shop.harness.AppHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;


/** Job 9, reviews: the product's reviews from the commerce server, opened from its detail. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProductReviewsJobTest {

    @Test
    public void reviewsShowTheServersReviews() throws Exception {
        AppHarness.startToMainNav("https://www.shop.example/product?product=prod1001", "United States $USD");
        AppHarness.waitFor("the product", () -> ProductJobTest.shown() instanceof ProductFragment && AppHarness.shows("Add to bag"));
        // Added after the detail has loaded, so the reviews screen must ask the server when it
        // opens.
        AppHarness.atg.addReview("prod1001", "Best leggings yet", "Soft and they stay put.", 5, "yogi22");
        AppHarness.click("Reviews");
        AppHarness.waitFor("the server's review", () -> AppHarness.shows("Best leggings yet"));
    }
}
