package com.veldevan.shop.ui.fragment;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.google.android.gms.identity.intents.model.UserAddress;
import com.google.android.gms.wallet.CardInfo;
import com.google.android.gms.wallet.PaymentData;
import com.google.android.gms.wallet.PaymentMethodToken;
import com.google.android.gms.wallet.PaymentsClient;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selviren.mobile.sdk.api.KlarnaMobileSDKCommon;
import com.selviren.mobile.sdk.api.KlarnaResourceEndpoint;
import com.veldevan.shop.R;
import com.veldevan.shop.harness.AppHarness;
import com.veldevan.shop.model.Config.Key;
import com.veldevan.shop.ui.view.KlarnaPaymentViewJobTest;
import com.veldevan.shop.ui.view.LuluEditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.Map;

import stubs.PaymentProxyStub;
import stubs.sdk.SdkStubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 14, paying through the outside processors: a signed-in shopper with an item to pick up at the
 * order review ($44.07) pays with Klarna, Afterpay, PayPal or Google Pay, and the commerce server
 * submits the order with that payment.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h1400dp")
public class PaymentJobTest {

    private static final String EMAIL = "ada@example.com";
    private PaymentProxyStub proxy;
    private SdkStubServer sdk;

    @After
    public void tearDown() throws Exception {
        AppHarness.endApp();
        if (proxy != null) proxy.stop();
        if (sdk != null) sdk.stop();
    }

    /** CheckoutJobTest's path: the app started with the given settings on, a login, the bag's pickup item to the review. */
    private void toReview(Key... enabled) throws Exception {
        toReview(1, "$44.07 USD", enabled);
    }

    /** As above, with the given quantity of the pickup item and the review's total for it. */
    private void toReview(int quantity, String total, Key... enabled) throws Exception {
        proxy = new PaymentProxyStub().start();
        ShoppingBagJobTest.startApp();
        for (Key key : enabled) AppHarness.override(key, "true");
        AppHarness.override(Key.KLARNA_PROXY_API_PATH, proxy.klarnaPath());
        AppHarness.override(Key.KLARNA_PROXY_API_KEY, PaymentProxyStub.KEY);
        AppHarness.override(Key.KLARNA_PROXY_API_HMAC_KEY, PaymentProxyStub.HMAC_KEY);
        AppHarness.override(Key.ATG_AFTERPAY_PROXY_API_PATH, proxy.afterpayPath());
        AppHarness.override(Key.ATG_AFTERPAY_PROXY_API_KEY, PaymentProxyStub.KEY);
        AppHarness.override(Key.ATG_AFTERPAY_PROXY_API_HMAC_KEY, PaymentProxyStub.HMAC_KEY);
        AppHarness.override(Key.ATG_BRAINTREE_API_PATH, proxy.braintreePath());
        AppHarness.override(Key.ATG_BRAINTREE_API_KEY, PaymentProxyStub.KEY);
        AppHarness.override(Key.ATG_BRAINTREE_HMAC_KEY, PaymentProxyStub.HMAC_KEY);
        AppHarness.atg.addAccount(EMAIL, "Secret123!", "Ada", "Lovelace");
        assertTrue(ShoppingBagJobTest.open("/add_to_bopis_bag?product=prod1003&sku=prod1003-0002-4&store=1001&quantity=" + quantity));
        checkoutWithLogin(total);
    }

    /** From the bag to the order review with the total, logging in when checkout asks. */
    private static void checkoutWithLogin(String total) throws Exception {
        // the bag opens over the screen, as its icon opens it; its checkout then gets the checkout activity
        ShoppingBagJobTest.open("/shopping_bag?modal=1");
        AppHarness.click("Checkout");
        AppHarness.waitFor("the login", () -> AppHarness.shows("Log in"));
        ((LuluEditText) ShoppingBagJobTest.views(R.id.login_email_field).get(0)).setText(EMAIL);
        ((LuluEditText) ShoppingBagJobTest.views(R.id.login_password_field).get(0)).setText("Secret123!");
        AppHarness.click("Log in");
        AppHarness.settle();
        AppHarness.uncover();
        ShoppingBagJobTest.open("/shopping_bag?modal=1");
        AppHarness.click("Checkout");
        AppHarness.waitFor("the order review", () -> AppHarness.shows("Review your order") && AppHarness.shows(total));
    }

    /** The commerce server's submitted order's one payment, once the order is submitted. */
    private static Map<String, String> submittedPayment() throws Exception {
        AppHarness.waitFor("the submitted order", () -> AppHarness.atg.submittedPayments(EMAIL) != null);
        List<Map<String, String>> payments = AppHarness.atg.submittedPayments(EMAIL);
        assertEquals(1, payments.size());
        assertEquals("44.07", payments.get(0).get("amount"));
        return payments.get(0);
    }

    private static void press(int id) {
        ShoppingBagJobTest.views(id).get(0).performClick();
    }

    @Test
    public void klarna() throws Exception {
        sdk = new SdkStubServer().start();
        KlarnaResourceEndpoint.ALTERNATIVE_1.setConfigUrl(sdk.configUrl());
        KlarnaMobileSDKCommon.INSTANCE.setApplication(RuntimeEnvironment.getApplication());
        toReview(Key.KLARNA_ENABLED);
        // the review asked the Klarna proxy for a payment session of the bag
        AppHarness.waitFor("the Klarna session", () -> proxy.lastToken("klarna") != null);
        AppHarness.click("Pay with Klarna");
        AppHarness.settle();
        press(R.id.payment_klarna_button);
        // the authorisation screen's payment view (the review's breakdown has one of its own)
        AppHarness.waitFor("the Klarna payment view", () -> !AppHarness.shows("Review your order")
                && AppHarness.find(WebView.class) != null);
        WebView webView = AppHarness.find(WebView.class);
        // the payment page's side of the bridge: the shopper approves
        String[] sent = KlarnaPaymentViewJobTest.approveOnPage(webView, "klarna-auth-1");
        assertTrue(sent[0], sent[0].contains(proxy.lastToken("klarna")));
        Map<String, String> payment = submittedPayment();
        assertEquals("klarna", payment.get("method"));
        assertEquals("klarna-auth-1", payment.get("klarnatoken"));
    }

    @Test
    public void afterpay() throws Exception {
        toReview(Key.AFTER_PAY_ENABLED);
        AppHarness.click("Pay with Afterpay");
        AppHarness.settle();
        press(R.id.afterpay_button);
        // the Afterpay proxy gave a checkout token, and its web checkout opens
        AppHarness.waitFor("the Afterpay checkout", () -> AppHarness.find(WebView.class) != null);
        WebView webView = AppHarness.find(WebView.class);
        String token = proxy.lastToken("afterpay");
        assertEquals(proxy.afterpayPath() + "/checkout?token=" + token, shadowOf(webView).getLastLoadedUrl());
        assertEquals("44.07", proxy.issued.get("afterpay:" + token).getAsJsonObject("amount").get("amount").getAsString());
        // the shopper confirms: the web checkout sends the browser to the merchant's confirm address
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView,
                "https://www.shop.example/afterpay/confirm?status=SUCCESS&orderToken=" + token);
        AppHarness.waitFor("the checkout back", () -> AppHarness.uncover() && AppHarness.find(WebView.class) == null);
        Map<String, String> payment = submittedPayment();
        assertEquals("afterpay", payment.get("method"));
        assertEquals(token, payment.get("afterpaytoken"));
    }

    /** Two of the item: Afterpay's item line carries the unit price beside the quantity. */
    @Test
    public void afterpayLineOfTwo() throws Exception {
        toReview(2, "$88.14 USD", Key.AFTER_PAY_ENABLED);
        AppHarness.click("Pay with Afterpay");
        AppHarness.settle();
        press(R.id.afterpay_button);
        AppHarness.waitFor("the Afterpay token", () -> proxy.lastToken("afterpay") != null);
        JsonObject item = proxy.issued.get("afterpay:" + proxy.lastToken("afterpay")).getAsJsonArray("items").get(0).getAsJsonObject();
        assertEquals(2, item.get("quantity").getAsInt());
        assertEquals("39.00", item.getAsJsonObject("price").get("amount").getAsString());
    }

    @Test
    public void googlePay() throws Exception {
        // the device's wallet holds a card (the stand-in's sheet hands back its payment data)
        PaymentsClient.addToWallet(new PaymentData(new PaymentMethodToken("wallet-token-1"), new CardInfo(new UserAddress(
                "Ada Lovelace", "1 Main Street", null, "San Francisco", "ca", "us", "94105", "4155550199", EMAIL)), null));
        try {
            toReview(Key.ANDROID_PAY_ENABLED);
            AppHarness.click("Pay with Google Pay");
            AppHarness.settle();
            press(R.id.android_pay_button);
            Map<String, String> payment = submittedPayment();
            assertEquals("androidPay", payment.get("method"));
            assertEquals("wallet-token-1", payment.get("encryptedPaymentData"));
            assertEquals("1 Main Street", payment.get("billAddress1"));
            List<String> orders = AppHarness.atg.submittedOrders();
            AppHarness.waitFor("the confirmation", () -> AppHarness.shows(orders.get(orders.size() - 1))
                    && AppHarness.shows("We will email you when your order is ready to pick up."));
        } finally {
            PaymentsClient.addToWallet(null);
        }
    }

    /** The review's order placed with PayPal: the token of the payment whose approval page the browser opened. */
    private String toPayPalPage() throws Exception {
        // the Braintree library's analytics run on WorkManager, which its manifest starts on a device
        // (here one for this test's application, as the test helper of WorkManager sets it)
        androidx.work.Configuration work = new androidx.work.Configuration.Builder().build();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(RuntimeEnvironment.getApplication(), work, new WorkManagerTaskExecutor(work.getTaskExecutor())));
        toReview(Key.PAY_PAL_ENABLED, Key.PAY_PAL_BRAINTREE_ENABLED);
        AppHarness.click("Pay with PayPal");
        AppHarness.settle();
        press(R.id.place_order_button);
        // the client token from ATG's Braintree endpoint leads the library to the gateway, which makes
        // the payment; its approval page opens in the browser, outside the app
        Intent browser = null;
        for (long end = System.currentTimeMillis() + 30_000; browser == null; Thread.sleep(20)) {
            ShadowLooper.idleMainLooper();
            browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertTrue("no PayPal approval page opened; on screen: " + AppHarness.texts(), System.currentTimeMillis() < end);
        }
        String token = browser.getData().getQueryParameter("token");
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("44.07", proxy.braintree.payments.get(token).get("amount").getAsString());
        return token;
    }

    @Test
    public void paypal() throws Exception {
        String token = toPayPalPage();
        // the shopper approves on PayPal's page, and the browser returns to the app
        JsonObject payer = JsonParser.parseString("{payerId: 'PAYER-1', email: '" + EMAIL + "', firstName: 'Ada', lastName: 'Lovelace',"
                + " phone: '4155550199', billingAddress: {recipientName: 'Ada Lovelace', line1: '1 Main Street', city: 'San Francisco',"
                + " state: 'CA', postalCode: '94105', countryCode: 'US'}}").getAsJsonObject();
        AppHarness.returnFromOutside(new Intent(Intent.ACTION_VIEW, Uri.parse(proxy.braintree.approve(token, payer))));
        Map<String, String> payment = submittedPayment();
        assertEquals("payPal", payment.get("method"));
        assertEquals(token, proxy.braintree.nonces.get(payment.get("paymentNonce")));
        assertEquals("1 Main Street", payment.get("address1"));
        List<String> orders = AppHarness.atg.submittedOrders();
        AppHarness.waitFor("the confirmation", () -> AppHarness.shows(orders.get(orders.size() - 1)));
    }

    /** PayPal without Braintree: the commerce server starts the payment, and PayPal's page opens in the app. */
    @Test
    public void paypalWeb() throws Exception {
        // PayPal's page gets the order's shipping address: an item to ship, to the account's stored address
        ShoppingBagJobTest.startApp();
        AppHarness.override(Key.PAY_PAL_ENABLED, "true");
        AppHarness.override(Key.PAY_PAL_BRAINTREE_ENABLED, "false");
        AppHarness.atg.addAccount(EMAIL, "Secret123!", "Ada", "Lovelace");
        AppHarness.atg.addAddress(EMAIL, "nickName", "Home", "firstName", "Ada", "lastName", "Lovelace", "address1", "1 Market Street",
                "city", "San Francisco", "state", "CA", "postalCode", "94105", "country", "US", "phone", "4155550199", "primary", "true");
        assertTrue(ShoppingBagJobTest.open("/add_to_bag?product=prod1001&sku=prod1001-0001-4"));
        checkoutWithLogin("$110.74 USD");
        AppHarness.click("Pay with PayPal");
        AppHarness.settle();
        press(R.id.place_order_button);
        AppHarness.waitFor("PayPal's page", () -> AppHarness.shownWebView() != null && shadowOf(AppHarness.shownWebView()).getLastLoadedUrl() != null);
        WebView webView = AppHarness.shownWebView();
        String page = shadowOf(webView).getLastLoadedUrl();
        String token = Uri.parse(page).getQueryParameter("token");
        assertEquals("https://127.0.0.1:" + AppHarness.atg.port() + "/atg/paypal/checkout?token=" + token, page);
        // the payer, away from the app for five seconds, comes back and approves, and PayPal's page returns to the app's return page
        AppHarness.background(5);
        String back = AppHarness.atg.payPalReturnUrl(token);
        webView.loadUrl(back);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, back);
        AppHarness.waitFor("the submitted order", () -> AppHarness.atg.submittedPayments(EMAIL) != null);
        Map<String, String> payment = AppHarness.atg.submittedPayments(EMAIL).get(0);
        assertEquals("payPal", payment.get("method"));
        assertEquals(token, payment.get("payPalToken"));
        assertEquals("1 Market Street", payment.get("address1"));
        List<String> orders = AppHarness.atg.submittedOrders();
        AppHarness.waitFor("the confirmation", () -> AppHarness.shows(orders.get(orders.size() - 1))
                && AppHarness.shows("We will email you when your order ships."));
    }

    /** Cancelled on PayPal's page: back on the review, no error, and none either once another screen was opened and closed. */
    @Test
    public void paypalCancelled() throws Exception {
        String token = toPayPalPage();
        int submitted = AppHarness.atg.submittedOrders().size();
        String cancel = proxy.braintree.payments.get(token).get("cancel_url").getAsString() + "?token=" + token;
        AppHarness.returnFromOutside(new Intent(Intent.ACTION_VIEW, Uri.parse(cancel)));
        AppHarness.settle();
        assertTrue(AppHarness.shows("Review your order") && AppHarness.dialog() == null);
        AppHarness.click("Add a card");
        AppHarness.settle();
        AppHarness.back();
        AppHarness.uncover();
        AppHarness.settle();
        assertTrue(AppHarness.texts().toString(), AppHarness.shows("Review your order") && AppHarness.dialog() == null);
        assertEquals(submitted, AppHarness.atg.submittedOrders().size());
    }
}
