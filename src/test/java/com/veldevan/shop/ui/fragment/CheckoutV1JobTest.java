/*
 * Runs the v1 checkout with CHECKOUT_V2_ENABLED overridden to false, reusing
 * CheckoutJobTest.toOrderReview and its pick-up item. It then walks the v1 stages: the pick-up
 * name, a gift card entered through addGiftCard (wrong PIN, then right), and a new card for the
 * rest. The server's payment records are read back to check the split: the gift card pays 10.00
 * and the card pays the remaining 34.07.
 */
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
import java.time.Year;
import java.util.Map;

import stubs.sdk.CardGatewayStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Job 13, checkout v1: CheckoutJobTest's path, in a class of its own: a second start of the app in one
 * JVM finds the first one's login.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h1400dp")
public class CheckoutV1JobTest {

    /**
     * With the v2 setting off the order review is CheckoutFragment's: its stages take the pick-up
     * person's name (the name screen v2 opens too), then a gift card through the payment options
     * and the gift card list (a wrong PIN first, then the right one), the rest by a new American
     * Express card, and the place-order button places the order.
     */
    @Test
    public void checkoutV1() throws Exception {
        // The override is set before toOrderReview starts the app, and the assertion below checks
        // the review opened as CheckoutFragment.
        AppHarness.override(com.veldevan.shop.model.Config.Key.CHECKOUT_V2_ENABLED, "false");
        CheckoutJobTest.toOrderReview(CheckoutJobTest.BOPIS_TEE, "$44.07 USD");
        assertTrue(AppHarness.current.getFragmentManager().findFragmentById(R.id.main_container) instanceof CheckoutFragment);
        // A 10.00 balance covers only part of the 44.07 total, leaving 34.07 for the card.
        AppHarness.atg.addGiftCard("6006491234567890123", "1234", "10.00");
        // the account's address, to bill the card
        AppHarness.atg.addAddress("ada@example.com", "firstName", "Ada", "lastName", "Lovelace", "address1", "233 Geary Street",
            "city", "San Francisco", "state", "CA", "postalCode", "94108", "country", "US", "phone", "4155550100", "primary", "true");
        AppHarness.click("Add the name of the person picking up");
        AppHarness.waitFor("the name screen", () -> AppHarness.shows("Enter your name"));
        AppHarness.type("first_name_input", "Ada");
        AppHarness.type("last_name_input", "Lovelace");
        AppHarness.click("Save");
        AppHarness.waitFor("the name on the review", () -> AppHarness.uncover() && AppHarness.shows("Ada Lovelace"));
        AppHarness.click("Add a payment method");
        // 9999 is not the PIN the server holds for this card, so the server rejects it.
        addGiftCard("9999");
        // a wrong PIN: the commerce server's message on the payment stage, whose Edit leads to the card entered again
        AppHarness.waitFor("the server's message", () -> AppHarness.uncover() && AppHarness.shows(ProfileJobTest.WRONG_PIN));
        AppHarness.click("Edit");
        addGiftCard("1234");
        // The masked number ending 0123 shows the gift card was accepted with the right PIN.
        AppHarness.waitFor("the gift card on the order", () -> AppHarness.uncover() && AppHarness.shows("\u2022\u2022\u2022\u2022 \u2022\u2022\u2022\u2022 \u2022\u2022\u2022\u2022 0123"));
        // the rest by an American Express card (4-digit code), added from the card list
        CardGatewayStub gateway = AppHarness.startCardGateway();
        // The payment stage's Edit now leads to the payment options, where Credit card opens the
        // card list.
        AppHarness.click("Edit");
        AppHarness.waitFor("the payment options", () -> AppHarness.shows("Payment options"));
        AppHarness.click("Credit card");
        AppHarness.waitFor("the card list", () -> AppHarness.shows("Add a card"));
        AppHarness.click("Add a card");
        AppHarness.waitFor("the card form", () -> AppHarness.shows("Add card"));
        // A 15-digit number with a 4-digit security code, expiring in December three years from
        // now.
        CardsJobTest.fillCardForm("378282246310005", "Dmitri Volkov", "4321", Year.now().getValue() + 3, 12);
        AppHarness.click("Save");
        AppHarness.waitFor("the card on the order", () -> AppHarness.uncover() && AppHarness.shows("\u2022\u2022\u2022\u2022 \u2022\u2022\u2022\u2022 \u2022\u2022\u2022\u2022 0005"));
        AppHarness.screenshot(new File("target/checkout-v1.png"));
        // The button is found by its id rather than its text and must be enabled before it is
        // clicked.
        android.view.View placeOrder = ShoppingBagJobTest.views(R.id.place_order_button).get(0);
        assertTrue(placeOrder.isEnabled());
        // Counting orders before the click lets the wait look for the new order at index before
        // and its number on the confirmation.
        int before = AppHarness.atg.submittedOrders().size();
        placeOrder.performClick();
        AppHarness.waitFor("the confirmation", () -> AppHarness.atg.submittedOrders().size() > before
                && AppHarness.shows(AppHarness.atg.submittedOrders().get(before)));
        // Index 1 is the account's second payment, the card after the gift card; 44.07 - 10.00 =
        // 34.07.
        Map<String, String> paid = AppHarness.atg.submittedPayments("ada@example.com").get(1);
        assertEquals("34.07", paid.get("amount"));
        assertEquals("0005", gateway.subscription(paid.get("token")).card);
        gateway.stop();
    }

    /** From the payment options through the gift card list to the gift card form, done with this PIN. */
    private static void addGiftCard(String pin) throws Exception {
        // Starts from the payment options, which both the first Add a payment method and the
        // stage's Edit open.
        AppHarness.waitFor("the payment options", () -> AppHarness.shows("Payment options"));
        AppHarness.click("Gift card");
        AppHarness.waitFor("the gift card list", () -> AppHarness.shows("Add gift card"));
        AppHarness.click("Add gift card");
        AppHarness.waitFor("the gift card form", () -> !ShoppingBagJobTest.views(R.id.gift_card_number).isEmpty());
        ((LuluEditText) ShoppingBagJobTest.views(R.id.gift_card_number).get(0)).setText("6006491234567890123");
        ((LuluEditText) ShoppingBagJobTest.views(R.id.gift_card_verification_value).get(0)).setText(pin);
        AppHarness.click("Done");
    }
}
