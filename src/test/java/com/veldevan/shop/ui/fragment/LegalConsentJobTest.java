/*
 * Drives one app run through a login that must raise the updated-terms consent screen, then opens
 * the do-not-sell page. Both consent settings are overridden before the login, because the consent
 * route is waited for straight after it. Acceptance is checked twice: the route must leave the
 * router, and the profile singleton's accepted-terms flag must be true. The page's URL is read
 * from the shown web view's last load.
 */
package com.veldevan.shop.ui.fragment;

import com.veldevan.shop.RouterService;
import com.veldevan.shop.harness.AccountSteps;
import com.veldevan.shop.harness.AppHarness;
import com.veldevan.shop.model.Config;
import com.veldevan.shop.model.ProfileInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 20: updated terms of use shown at login (legal consent) and accepted; the do-not-sell page opens its URL. */
@RunWith(RobolectricTestRunner.class)
public class LegalConsentJobTest {

    @Test
    public void updatedTermsShownAtLoginAndAccepted() throws Exception {
        AccountSteps.startApp();
        // Both settings are in place before logIn runs, so the login already sees the screen
        // switched on and the seeded last-updated time.
        AppHarness.override(Config.Key.UPDATED_TERMS_OF_USE_SCREEN_ENABLED, "true");
        AppHarness.override(Config.Key.LAST_UPDATED_TERMS_OF_USE, "2026-01-01T00:00:00Z");
        AppHarness.atg.addAccount("lia@example.com", "Secret123!", "Lia", "Berg");
        AccountSteps.logIn("lia@example.com", "Secret123!");

        AppHarness.waitFor("the legal consent screen", () -> RouterService.getInstance().findRoute("/legal_consent") != null);
        // the screen shows the seeded terms; its Accept goes on
        AppHarness.waitFor("the terms", () -> AppHarness.shows("Our terms of use have changed") && AppHarness.shows("Accept"));
        AppHarness.click("Accept");
        // uncover() comes first in the condition, so the route check only counts once it has
        // returned true.
        AppHarness.waitFor("the legal consent screen to close", () -> AppHarness.uncover() && RouterService.getInstance().findRoute("/legal_consent") == null);
        assertTrue(new ProfileInfo(null).singleton().getHasAcceptedCurrentTerms());

        // The URL is overridden before the route opens so the page reads it, and the assertion
        // compares the web view's last load against the same string.
        AppHarness.override(Config.Key.LEGAL_DO_NOT_SELL_PERSONAL_INFO_URL, "https://www.shop.example/legal/do-not-sell");
        AccountSteps.open(AccountSteps.route("/legal_do_not_sell_personal_info_policy"));
        AppHarness.uncover();
        assertEquals("https://www.shop.example/legal/do-not-sell", shadowOf(AppHarness.shownWebView()).getLastLoadedUrl());
    }
}
