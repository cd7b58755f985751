/*
 * Puts an account and a gift card on the harness's commerce server before logging in, so the app
 * reads both from there. It then checks that the profile shows the account's names. Next it opens
 * the gift card list and adds the same card twice, first with a wrong PIN and then with the right
 * one. The test passes only when the balance appears and the server's error text has gone.
 */
package com.veldevan.shop.ui.fragment;

import com.veldevan.shop.harness.AccountSteps;
import com.veldevan.shop.harness.AppHarness;
import com.veldevan.shop.model.Config;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

/** Job 17: the profile's info and its gift cards (one added, with its balance, after a wrong PIN). */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobTest {

    /**
     * The server's text for a bad number or PIN; the last wait also requires it to be gone.
     */
    static final String WRONG_PIN = "The gift card number or PIN is incorrect.";

    @Test
    public void profileInfoAndAddGiftCard() throws Exception {
        AccountSteps.startApp();
        AppHarness.atg.addAccount("pia@example.com", "Secret123!", "Pia", "Moss");
        AppHarness.atg.addGiftCard("6006491234567890123", "4321", "50.00");
        AccountSteps.logIn("pia@example.com", "Secret123!");

        AccountSteps.drawer("Profile");
        assertTrue(AppHarness.texts().toString(), AppHarness.shows("Pia") && AppHarness.shows("Moss"));

        AccountSteps.open(AccountSteps.route("/gift_card_list"));
        // a wrong PIN first: the card shows the commerce server's message, and entering it again retries it
        for (String pin : new String[] {"9999", "4321"}) {
            AppHarness.click("Add gift card");
            AppHarness.settle();
            AppHarness.type("gift_card_number", "6006491234567890123");
            AppHarness.type("gift_card_verification_value", pin);
            AppHarness.click("Done");
            // The wait only follows the wrong PIN; the right PIN is checked by the final wait
            // instead.
            if (pin.equals("9999")) {
                AppHarness.waitFor("the server's message", () -> AppHarness.uncover() && AppHarness.shows(WRONG_PIN));
            }
        }
        // Only the retry with 4321 can bring up the 50.00 balance, and the earlier error must have
        // cleared by then.
        AppHarness.waitFor("the gift card with its balance", () -> AppHarness.uncover() && AppHarness.texts().toString().contains("50.00") && !AppHarness.shows(WRONG_PIN));
    }

}
