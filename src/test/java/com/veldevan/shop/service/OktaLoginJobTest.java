/*
 * Logs in with Okta sign-in enabled. The Okta server holds the user's password, the config
 * overrides point the app at it, and the commerce account is given a different password. A rise in
 * the commerce server's count of OAuth logins, a logged-in state, and a profile showing the
 * account's name and email together show that the login went through Okta's token. The Okta server
 * is stopped after the test whether it passed or not.
 */
package com.veldevan.shop.service;

import com.veldevan.shop.harness.AccountSteps;
import com.veldevan.shop.harness.AppHarness;
import com.veldevan.shop.model.Config.Key;
import com.veldevan.shop.network.LoginStatus;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.OktaStub;

import static org.junit.Assert.assertTrue;

/**
 * Job 15 through Okta: with Okta sign-in on, the login screen's email and password go to
 * the Okta org, whose access token logs the shopper in to the commerce server (profile/oauth2/login).
 */
@RunWith(RobolectricTestRunner.class)
public class OktaLoginJobTest {

    private OktaStub okta;

    @After
    public void tearDown() {
        // okta is null when the test failed before starting it.
        if (okta != null) okta.stop();
    }

    @Test
    public void logInThroughOkta() throws Exception {
        okta = new OktaStub().start();
        okta.addUser("grace@example.com", "Secret123!");
        AppHarness.override(Key.OKTA_LOGIN_ENABLED, "true");
        AppHarness.override(Key.OKTA_ORG_URL, okta.orgUrl());
        AppHarness.override(Key.OKTA_CLIENT_ID, OktaStub.CLIENT_ID);
        AppHarness.override(Key.ATG_OKTA_HMAC_KEY, "okta-login-hmac");
        AppHarness.override(Key.ATG_OKTA_HMAC_KEY_ID, "okta-login-key-1");
        AccountSteps.startApp();
        // the commerce account holds no password the app sends: only Okta's token logs it in
        AppHarness.atg.addAccount("grace@example.com", "not-the-okta-password", "Grace", "Hopper");
        // Baseline, so only the OAuth login made by this test is counted.
        int before = AppHarness.atg.oauthLogins();

        AccountSteps.logIn("grace@example.com", "Secret123!");

        assertTrue(AppHarness.atg.oauthLogins() > before);
        assertTrue(LoginStatus.isLoggedIn());
        AccountSteps.open(AccountSteps.route("/profile"));
        // On failure, the message lists the texts on screen.
        assertTrue(AppHarness.texts().toString(), AppHarness.shows("Grace") && AppHarness.shows("grace@example.com"));
    }
}
