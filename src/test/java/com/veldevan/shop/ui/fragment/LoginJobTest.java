/*
 * Runs the login form against an account added to AppHarness.atg. A failed attempt must leave
 * LoginStatus logged out once its error dialog is dismissed. The retry reuses the same form with
 * only the password retyped, and the drawer's logout is checked through LoginStatus.
 */
package com.veldevan.shop.ui.fragment;

import com.veldevan.shop.harness.AccountSteps;
import com.veldevan.shop.harness.AppHarness;
import com.veldevan.shop.network.LoginStatus;
import com.veldevan.shop.ui.activity.MainNavActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 15: log in (a wrong password, then the right one), log out from the drawer. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobTest {

    @Test
    public void logInWithWrongThenRightPasswordThenLogOut() throws Exception {
        AccountSteps.startApp();
        AppHarness.atg.addAccount("lena@example.com", "Secret123!", "Lena", "Park");

        AccountSteps.open(AccountSteps.route("/login"));
        AppHarness.type("login_email_field", "lena@example.com");
        AppHarness.type("login_password_field", "wrong-password");
        AppHarness.click("Log in");
        AppHarness.waitFor("the login error", () -> AppHarness.shows("The email or password is incorrect."));
        // The error dialog is dismissed before the assertion so the form can take the second
        // attempt.
        AppHarness.click("OK");
        assertFalse(LoginStatus.isLoggedIn());

        AppHarness.type("login_password_field", "Secret123!");
        AppHarness.click("Log in");
        AppHarness.waitFor("the login screen to close", () -> AppHarness.uncover() && AppHarness.current instanceof MainNavActivity);
        assertTrue(LoginStatus.isLoggedIn());
        AccountSteps.open(AccountSteps.route("/profile"));
        // The screen's texts are the failure message, so a missing name or email shows what was on
        // screen instead.
        assertTrue(AppHarness.texts().toString(), AppHarness.shows("Lena") && AppHarness.shows("lena@example.com"));

        AccountSteps.drawer("Log out");
        // Logout is polled for rather than asserted straight after the drawer click.
        AppHarness.waitFor("the logout", () -> !LoginStatus.isLoggedIn());
    }
}
