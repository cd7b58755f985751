/*
 * Exercises the card tokenising SDK and the request security SDK. card() builds the card and
 * billing address in the shape the checkout hands over. encrypt() calls encryptPayment on the
 * service and waits for its callback. The gateway server records each decision and can open an
 * issued token. One card is accepted, and its token opens to the number, a zero-padded month and
 * the year; the other card is rejected with a payment_rejected error. A local server then records
 * the security header on each request: absent before the configuration enables it, and set to the
 * stack name once the app has restarted its services.
 */
package com.veldevan.shop.service;

import com.selmezo.inappsdk.connectors.inapp.InAppSDKApiClient;
import com.veldevan.kernel.AppError;
import com.veldevan.kernel.HttpRequest;
import com.veldevan.shop.harness.AppHarness;
import com.veldevan.shop.model.Config;
import com.veldevan.shop.model.CreditCardType;
import com.veldevan.shop.model.ICreditCard;
import com.veldevan.shop.model.IProfileAddress;
import com.veldevan.shop.ui.activity.MainNavActivity;
import com.veldevan.shop.util.DebugUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URL;
import java.time.Year;
import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import stubs.StubServer;
import stubs.sdk.CardGatewayStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Job 28: the card tokenising SDK encrypts the checkout's card at its gateway, called as the
 * checkout's card payment (CyberSourcePaymentTokenAPI) calls the app's CyberSourceService; the
 * request security SDK adds its headers to the app's requests once the configuration enables it.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentSdkJobTest {

    private CardGatewayStub gateway;
    private StubServer guarded;

    @After
    public void tearDown() {
        // Each server is stopped only if the test got far enough to create it.
        if (gateway != null) {
            gateway.stop();
        }
        if (guarded != null) {
            guarded.stop();
        }
    }

    /** A bag card as OrderCreditCard exposes it (the model's names: holderName holds the number ...). */
    private static TokenizableCreditCard card(String number, String month, String year) {
        ICreditCard card = new ICreditCard() {
            public String getCardNumber() { return "123"; } // the security code
            public CreditCardType getCardType() { return null; }
            public String getExpiryDate() { return "Ada Lovelace"; } // the holder name
            public String getHolderName() { return number; }
            // getSecurityCode carries the expiry year and getIssuer the month, matching the
            // number|month|year layout of the opened token.
            public String getSecurityCode() { return year; }
            public String getIssuer() { return month; }
        };
        IProfileAddress address = new IProfileAddress() {
            public String getFirstName() { return "Ada"; }
            public String getLastName() { return "Lovelace"; }
            public String getNickName() { return null; }
            public String getCity() { return "Vancouver"; }
            public String getCountryCode() { return "CA"; }
            public String getPostalCode() { return "V6B 1A1"; }
            public String getState() { return "BC"; }
            public String getAddressLine1() { return "1 Main St"; }
            public String getAddressLine2() { return null; }
            public String getAddressLine3() { return null; }
        };
        return new TokenizableCreditCard(address, card);
    }

    /** Encrypts on the main thread, as the checkout does, and waits for the callback. */
    private static Object[] encrypt(TokenizableCreditCard card, String reference) throws Exception {
        // result[2] is set after the token and error slots, so the wait ends only once both have
        // been stored.
        Object[] result = new Object[3];
        CyberSourceService.getInstance().encryptPayment(card, "merchant-7", reference, "c2lnbmF0dXJl", false,
            (token, error) -> {
                result[0] = token;
                result[1] = error;
                result[2] = true;
                return Unit.INSTANCE;
            });
        AppHarness.waitFor("the gateway's answer", () -> result[2] != null);
        return result;
    }

    @Test
    public void checkoutCardIsTokenisedAndRequestsCarryTheSecurityHeader() throws Exception {
        gateway = new CardGatewayStub().start();
        // Points the SDK's test environment at the gateway server, and the override below makes
        // the service use that environment.
        InAppSDKApiClient.Environment.ENV_TEST.setGatewayUrl(gateway.gatewayUrl());
        List<String> seen = new ArrayList<>();
        guarded = new StubServer("guarded");
        guarded.handle("/", request -> {
            // The handler may run off the test thread, so additions to the list are synchronized.
            synchronized (seen) {
                seen.add(String.valueOf(request.header("X-APIGuard-Stack")));
            }
            request.text(200, "ok");
        });
        guarded.start();
        AppHarness.startToMainNav();

        // the card, as the checkout's card payment hands it to the SDK
        AppHarness.override(Config.Key.CYBER_SOURCE_USE_TEST_ENVIRONMENT, "true");
        // Three years ahead, so the expiry date is always in the future whenever the test runs.
        String year = String.valueOf(Year.now().getValue() + 3);
        // The month is passed as 7, and the opened token is expected to show it as 07.
        Object[] accepted = encrypt(card("4111111111111111", "7", year), "EMRC-1001");
        assertNull(accepted[1]);
        assertEquals("4111111111111111|07|" + year, gateway.open((String) accepted[0]));
        // Same expiry with the month already padded, and a number differing only in its last digit
        // that is expected to be rejected.
        Object[] declined = encrypt(card("4111111111111112", "07", year), "EMRC-1002");
        assertNull(declined[0]);
        assertEquals("payment_rejected", ((AppError) declined[1]).getErrorCode());
        assertTrue(((AppError) declined[1]).getMessage().contains("reason code: 231"));
        // decisions() keeps each call in order: index 1 is the second call, and it carries the
        // reference passed to encrypt.
        assertEquals("REJECT", gateway.decisions().get(1).decision);
        assertEquals("EMRC-1002", gateway.decisions().get(1).merchantReferenceCode);

        // request security: off by default; the debug screen's configuration enables it and
        // restarts the app's services, then the app's requests carry its header
        URL url = new URL(guarded.getBaseUrl() + "/v1/ping");
        // Sent before the override, so its header is recorded as the text null.
        new HttpRequest(url).send();
        AppHarness.override(Config.Key.SHAPE_SECURITY_ENABLED, "true");
        AppHarness.override(Config.Key.SHAPE_SECURITY_STACK, "stage");
        // Clearing the debug override is the step that restarts the app's services, so the wait
        // for MainNavActivity follows it.
        DebugUtil.setDebugOverride(null);
        AppHarness.waitForActivity(MainNavActivity.class);
        HttpRequest secured = new HttpRequest(url);
        secured.send();
        assertEquals(200, secured.getResponseCode());
        // One entry per request in order: the missing header turned into null by String.valueOf,
        // then the stage stack.
        assertEquals(List.of("null", "stage"), seen);
    }
}
