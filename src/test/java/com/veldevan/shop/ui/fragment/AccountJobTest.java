/*
 * Runs three account flows in turn against the commerce server stub (atg): a password reset mail
 * for an existing account, creating an account, and changing that account's password. Each flow
 * opens its screen through a route link, fills fields by their view names and waits until the stub
 * holds the result. Creating the account also logs it in, which the change password screen relies
 * on.
 */
package com.veldevan.shop.ui.fragment;

import com.veldevan.shop.harness.AccountSteps;
import com.veldevan.shop.harness.AppHarness;
import com.veldevan.shop.network.LoginStatus;
import com.veldevan.shop.ui.activity.MainNavActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

/** Job 16: forgot password, create an account, change its password. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobTest {

    @Test
    public void forgotPasswordCreateAccountChangePassword() throws Exception {
        AccountSteps.startApp();
        AppHarness.atg.addAccount("old@example.com", "Secret123!", "Olga", "Dee");

        // The account added to the stub just above must exist for the reset to be sent.
        AccountSteps.open(AccountSteps.route("/forgot_password"));
        AppHarness.type("email", "old@example.com");
        AppHarness.click("Submit");
        AppHarness.waitFor("the reset mail notice", () -> AppHarness.shows("Check your email"));
        AppHarness.click("OK");
        // Lets the notice close before the next screen opens.
        AppHarness.settle();

        AccountSteps.open(AccountSteps.route("/create_account"));
        AppHarness.type("create_account_txt_first_name", "Nina");
        AppHarness.type("create_account_txt_last_name", "Roe");
        AppHarness.type("create_account_txt_email", "nina@example.com");
        AppHarness.type("create_account_txt_password", "Passw0rdA");
        AppHarness.type("create_account_txt_verify_password", "Passw0rdA");
        // The legal box has to be ticked, or the account is not created.
        AppHarness.current.findViewById(com.veldevan.shop.R.id.cb_legal_box).performClick();
        AppHarness.click("Create account");
        // The wait ends only once the stub holds the account with this password and the app is
        // logged in.
        AppHarness.waitFor("the new account", () -> AppHarness.atg.hasAccount("nina@example.com", "Passw0rdA") && LoginStatus.isLoggedIn());
        AppHarness.settle();

        AccountSteps.open(AccountSteps.route("/change_password"));
        AppHarness.type("current_password_edit_text", "Passw0rdA");
        // The current password is the one the account was created with just above.
        AppHarness.type("password_edit_text", "NewPassw0rd");
        AppHarness.type("retype_password_edit_text", "NewPassw0rd");
        AppHarness.click("Submit");
        AppHarness.waitFor("the changed password", () -> AppHarness.atg.hasAccount("nina@example.com", "NewPassw0rd"));
        // The screen is closed once MainNavActivity is in front and the change password title is
        // gone.
        AppHarness.waitFor("the screen to close", () -> AppHarness.uncover() && AppHarness.current instanceof MainNavActivity && !AppHarness.shows("Change your password"));
    }
}
