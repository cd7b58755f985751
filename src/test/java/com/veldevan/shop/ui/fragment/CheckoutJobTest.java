package com.veldevan.shop.ui.fragment;

import com.veldevan.shop.R;
import com.veldevan.shop.harness.AccountSteps;
import com.veldevan.shop.harness.AppHarness;
import com.veldevan.shop.ui.view.LuluEditText;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;


import java.io.File;
import java.time.Year;
import java.util.List;
import java.util.Map;

import stubs.sdk.CardGatewayStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Job 13, checkout: a signed-in shopper with an item to pick up goes from the bag to the order
 * review, priced by the commerce server (39.00 and 13% tax), pays with a gift card covering the
 * total and places the order: the confirmation shows the number the commerce server gave it.
 * Shipped, to a new address and paid by a new card, in shipToNewAddressAndPayByCard.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h1400dp")
public class CheckoutJobTest {

    /** A sibling method starts a signed-out app next, whether or not this one passed. */
    @After
    public void endApp() throws Exception {
        AppHarness.endApp();
    }

    /** A signed-out shopper with the item in the bag checks out, logs in when asked, and comes to the order review. */
    static void toOrderReview(String addToBag, String total, String... thenRoutes) throws Exception {
        // a new device holds no session cookie of an earlier test's app in this JVM
        if (java.net.CookieHandler.getDefault() instanceof java.net.CookieManager) {
            ((java.net.CookieManager) java.net.CookieHandler.getDefault()).getCookieStore().removeAll();
        }
        ShoppingBagJobTest.startApp();
        AppHarness.atg.addAccount("ada@example.com", "Secret123!", "Ada", "Lovelace");
        assertTrue(ShoppingBagJobTest.open(addToBag));
        for (String route : thenRoutes) {
            ShoppingBagJobTest.open(route);
        }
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
        AppHarness.waitFor("the order review", () -> AppHarness.shows("Place order") && AppHarness.shows(total));
    }

    @Test
    public void checkout() throws Exception {
        toOrderReview(BOPIS_TEE, "$44.07 USD");
        // the v2 checkout is the configuration's default; CheckoutV1JobTest runs the first one
        assertTrue(AppHarness.current.getFragmentManager().findFragmentById(R.id.main_container) instanceof CheckoutFragmentV2);
        payByGiftCard();
        AppHarness.screenshot(new File("target/checkout.png"));
    }

    /** The review strikes through the list price of the item on sale, and its price summary ends with the order's total. */
    @Test
    public void reviewShowsListPriceOfSaleItemAndTotal() throws Exception {
        toOrderReview(BOPIS_TEE, "$44.07 USD");
        AppHarness.waitFor("the item's prices", () -> !ShoppingBagJobTest.views(R.id.orderItemOriginalPrice).isEmpty());
        assertEquals("$39.00 USD", text(R.id.orderItemCurrentPrice));
        assertEquals("$58.00 USD", text(R.id.orderItemOriginalPrice));
        assertEquals("$44.07 USD", text(R.id.cart_summary_estimated_item_value));
    }

    private static String text(int id) {
        return String.valueOf(((android.widget.TextView) ShoppingBagJobTest.views(id).get(0)).getText());
    }

    static final String BOPIS_TEE = "/add_to_bopis_bag?product=prod1003&sku=prod1003-0002-4&store=1001";

    /** From the order review of the item to pick up to the confirmation, paid by a gift card covering the total. */
    static void payByGiftCard() throws Exception {
        AppHarness.atg.addGiftCard("6006491234567890123", "1234", "500.00");
        AppHarness.waitFor("the pick-up store and item", () -> AppHarness.shows("Store pick-up") && AppHarness.shows("Veldevan Union Square") && AppHarness.shows("Everyday Crew Tee"));

        AppHarness.click("Add a gift card");
        AppHarness.waitFor("the gift card form", () -> AppHarness.shows("Add gift card"));
        ((LuluEditText) ShoppingBagJobTest.views(R.id.gift_card_number).get(0)).setText("6006491234567890123");
        ((LuluEditText) ShoppingBagJobTest.views(R.id.gift_card_verification_value).get(0)).setText("1234");
        AppHarness.click("Done");
        AppHarness.uncover();
        AppHarness.waitFor("the gift card on the order", () -> AppHarness.shows("0123") && AppHarness.shows("Place order"));
        AppHarness.click("Place order");
        AppHarness.waitFor("the confirmation", () -> AppHarness.shows(lastOrder()));
    }

    /**
     * v2, a gift card with a wrong PIN: the review shows the commerce server's message on the card;
     * the same card entered again from the gift card list with the right PIN pays the order.
     */
    @Test
    public void giftCardWrongPinThenRight() throws Exception {
        toOrderReview(BOPIS_TEE, "$44.07 USD");
        AppHarness.atg.addGiftCard("6006491234567890123", "1234", "500.00");
        AppHarness.click("Add a gift card");
        for (String pin : new String[] {"9999", "1234"}) {
            AppHarness.waitFor("the gift card form", () -> !ShoppingBagJobTest.views(R.id.gift_card_number).isEmpty());
            ((LuluEditText) ShoppingBagJobTest.views(R.id.gift_card_number).get(0)).setText("6006491234567890123");
            ((LuluEditText) ShoppingBagJobTest.views(R.id.gift_card_verification_value).get(0)).setText(pin);
            AppHarness.click("Done");
            if (pin.equals("9999")) {
                AppHarness.waitFor("the server's message", () -> AppHarness.uncover() && AppHarness.shows(ProfileJobTest.WRONG_PIN));
                AppHarness.click("0123");
                AppHarness.waitFor("the gift card list", () -> AppHarness.shows("Add gift card"));
                AppHarness.click("Add gift card");
            }
        }
        AppHarness.waitFor("the gift card on the order", () -> AppHarness.uncover() && AppHarness.shows("0123") && !AppHarness.shows(ProfileJobTest.WRONG_PIN));
        AppHarness.click("Place order");
        AppHarness.waitFor("the confirmation", () -> AppHarness.shows(lastOrder()));
    }

    /** The number of the order the commerce server took last (null before any). */
    static String lastOrder() {
        List<String> orders = AppHarness.atg.submittedOrders();
        return orders.isEmpty() ? null : orders.get(orders.size() - 1);
    }

    /**
     * Shipping: a new address entered at checkout goes to the order (with its phone, as the
     * commerce server gives it back) and the server's shipping method and tax show on the review.
     * Then a new card, tokenised at the merchant's payment services, pays the order: the
     * confirmation shows the order's number and the commerce server charged the card's token.
     */
    @Test
    public void shipToNewAddressAndPayByCard() throws Exception {
        toOrderReview("/add_to_bag?product=prod1001&sku=prod1001-0001-4", "$110.74 USD");
        addShippingAddress();
        // the commerce server chose the standard shipping method for the address
        AppHarness.waitFor("the shipping method and tax", () -> AppHarness.shows("Standard Shipping - Free") && AppHarness.shows("$12.74 USD"));
        AppHarness.screenshot(new File("target/checkout-ship.png"));

        CardGatewayStub gateway = AppHarness.startCardGateway();
        try {
            AppHarness.click("Add a card");
            AppHarness.waitFor("the card form", () -> AppHarness.shows("Add card"));
            int year = Year.now().getValue() + 3;
            CardsJobTest.fillCardForm("4111111111111111", "Ada Lovelace", "123", year, 12);
            AppHarness.click("Save");
            AppHarness.waitFor("the card on the order", () -> AppHarness.uncover() && AppHarness.shows("Exp. 12/" + year) && AppHarness.shows("Place order"));
            AppHarness.click("Place order");
            AppHarness.waitFor("the confirmation", () -> AppHarness.shows("Thank you for your order") && AppHarness.shows(lastOrder()));
            Map<String, String> paid = AppHarness.atg.submittedPayments("ada@example.com").get(0);
            assertEquals("creditCard", paid.get("method"));
            assertEquals("110.74", paid.get("amount"));
            assertEquals("1111", gateway.subscription(paid.get("token")).card);
        } finally {
            gateway.stop();
        }
    }

    /** From the order review, a new shipping address entered and on the order. */
    static void addShippingAddress() throws Exception {
        AppHarness.click("Add shipping address");
        AppHarness.waitFor("the address form", () -> AppHarness.shows("Add an address"));
        AppHarness.type("fragment_add_profile_address_content_first_name", "Ada");
        AppHarness.type("fragment_add_profile_address_content_last_name", "Lovelace");
        AppHarness.type("fragment_add_profile_address_content_address1", "1 Market Street");
        AppHarness.type("fragment_add_profile_address_content_city", "San Francisco");
        AppHarness.type("fragment_add_profile_address_content_postal_code", "94105");
        AppHarness.type("fragment_add_profile_address_content_address3", "4155550199");
        android.widget.Spinner state = ((com.veldevan.shop.ui.view.LuluSpinner) ShoppingBagJobTest.views(R.id.fragment_add_profile_address_content_state).get(0)).getSpinner();
        choose(state, "California");
        AppHarness.click("Save");
        AppHarness.waitFor("the address on the order", () -> AppHarness.uncover() && AppHarness.texts().toString().contains("(415) 555-0199"));
    }

    /**
     * Picks the entry as a user would. Robolectric's spinner calls its listener on every
     * setSelection, even of the selected entry (a device does not), and the app's listener sets
     * the selection again: the listener here is kept from hearing of its own call.
     */
    static void choose(android.widget.Spinner spinner, String label) throws Exception {
        AppHarness.waitFor("the spinner's listener", () -> spinner.getOnItemSelectedListener() != null);
        android.widget.AdapterView.OnItemSelectedListener listener = spinner.getOnItemSelectedListener();
        boolean[] inside = {false};
        spinner.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(android.widget.AdapterView<?> parent, android.view.View view, int position, long id) {
                if (inside[0]) return;
                inside[0] = true;
                listener.onItemSelected(parent, view, position, id);
                inside[0] = false;
            }

            @Override
            public void onNothingSelected(android.widget.AdapterView<?> parent) {
                listener.onNothingSelected(parent);
            }
        });
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            if (label.equals(String.valueOf(spinner.getAdapter().getItem(i)))) spinner.setSelection(i);
        }
        AppHarness.pump();
    }

    /** A code applied as a guest, then logging in at checkout: the review's message and totals agree (the code applied, 10% off). */
    @Test
    public void guestCodeThenLogin() throws Exception {
        toOrderReview(BOPIS_TEE, "$39.66 USD", "/apply_discount_code?discount_code=SAVE10");
        AppHarness.settle();
        assertTrue(AppHarness.texts().toString(), !AppHarness.shows("The code was not applied.") && AppHarness.shows("$39.66 USD"));
    }
}
