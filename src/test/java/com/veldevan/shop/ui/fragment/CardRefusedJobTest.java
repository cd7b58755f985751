/*
 * Checks that a card the commerce server refuses is not stored and that the form shows the
 * server's message. fillNewCard from CardsJobTest creates and logs in the account and fills the
 * form. The card gateway stub is started for this test and stopped after it.
 */
package com.veldevan.shop.ui.fragment;

import com.veldevan.shop.harness.AccountSteps;
import com.veldevan.shop.harness.AppHarness;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.sdk.CardGatewayStub;

import static org.junit.Assert.assertTrue;

/** Job 17: a card the commerce server refuses stays in the card list with the server's message (its own class: the login and the card stay). */
@RunWith(RobolectricTestRunner.class)
public class CardRefusedJobTest {

    private CardGatewayStub gateway;

    /**
     * Stops the gateway even when the test fails; it is null if the test failed before starting
     * it.
     */
    @After
    public void tearDown() {
        if (gateway != null) {
            gateway.stop();
        }
    }

    @Test
    public void refusedCardShowsServerMessage() throws Exception {
        AccountSteps.startApp();
        gateway = AppHarness.startCardGateway();
        // a Visa with a 4-digit security code: the app's own check lets it through, the server refuses it
        CardsJobTest.fillNewCard("rhea@example.com", "Rhea", "Moss", "4111111111111111", "1234");
        // Save sends the card; the refusal comes back from the server.
        AppHarness.click("Save");
        // The form shows the server's message.
        AppHarness.waitFor("the server's message on the card", () -> AppHarness.uncover() && AppHarness.shows("The card's security code is not valid."));
        // The account has no cards, so the refused card was not stored.
        assertTrue(AppHarness.atg.cards("rhea@example.com").isEmpty());
    }
}
