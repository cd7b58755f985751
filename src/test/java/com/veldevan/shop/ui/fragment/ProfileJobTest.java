package com.veldevan.shop.ui.fragment;

import com.veldevan.shop.harness.AccountSteps;
import com.veldevan.shop.harness.AppHarness;
import com.veldevan.shop.model.Config;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

/** Job 17: the profile's info and its gift cards (one added, with its balance). */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobTest {

    @Test
    public void profileInfoAndAddGiftCard() throws Exception {
        AccountSteps.startApp();
        AppHarness.atg.addAccount("pia@example.com", "Secret123!", "Pia", "Moss");
        AppHarness.atg.addGiftCard("6006491234567890123", "4321", "50.00");
        AccountSteps.logIn("pia@example.com", "Secret123!");

        AccountSteps.drawer("Profile");
        assertTrue(AppHarness.texts().toString(), AppHarness.shows("Pia") && AppHarness.shows("Moss"));

        AccountSteps.open(AccountSteps.route("/gift_card_list"));
        AppHarness.click("Add gift card");
        AppHarness.settle();
        AppHarness.type("gift_card_number", "6006491234567890123");
        AppHarness.type("gift_card_verification_value", "4321");
        AppHarness.click("Done");
        AppHarness.waitFor("the gift card with its balance", () -> AppHarness.uncover() && AppHarness.texts().toString().contains("50.00"));
    }

}
