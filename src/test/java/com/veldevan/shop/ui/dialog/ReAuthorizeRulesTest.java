/*
 * Checks the password prompt that re-authorisation shows: three wrong passwords show the error and
 * keep it open, and a fourth closes it. A new prompt resets the count, so one wrong then the right
 * password closes it too. presentReauth shows the prompt the same way an authority does, by asking
 * the router for LOGIN mode on a /reauth route that names the Login action's authority. The last
 * step sets the re-authorisation delay to zero, so the /reauth link itself brings up the prompt.
 */
package com.veldevan.shop.ui.dialog;

import com.veldevan.shop.Route;
import com.veldevan.shop.RouterService;
import com.veldevan.shop.harness.AccountSteps;
import com.veldevan.shop.harness.AppHarness;
import com.veldevan.shop.model.Config;
import com.veldevan.shop.network.AuthAction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Re-authorisation: the password prompt an authority presents allows three retries, then gives up; the /reauth link presents it too. */
@RunWith(RobolectricTestRunner.class)
public class ReAuthorizeRulesTest {

    @Test
    public void wrongPasswordsUntilTheRetriesRunOutThenTheRightOne() throws Exception {
        AccountSteps.startApp();
        AppHarness.atg.addAccount("rae@example.com", "Secret123!", "Rae", "Lim");
        AccountSteps.logIn("rae@example.com", "Secret123!");

        presentReauth();
        // Each of the three retries shows the error and leaves the prompt open.
        for (int attempt = 1; attempt <= 3; attempt++) {
            AppHarness.type("reauthorize_password", "wrong" + attempt);
            AppHarness.click("Continue");
            assertTrue(AppHarness.texts().toString(), AppHarness.shows("Incorrect password"));
        }
        AppHarness.type("reauthorize_password", "wrong4");
        AppHarness.click("Continue");
        // The fourth wrong password goes past the retries and closes the prompt.
        assertNull("the fourth wrong password closes the prompt", AppHarness.dialog());

        // A fresh prompt, so the failed count starts over.
        presentReauth();
        AppHarness.type("reauthorize_password", "wrong");
        AppHarness.click("Continue");
        AppHarness.type("reauthorize_password", "Secret123!");
        AppHarness.click("Continue");
        assertNull("the right password closes the prompt", AppHarness.dialog());

        // the /reauth link asks for the password too, once the re-authorisation delay has passed
        AppHarness.override(Config.Key.REAUTH_DELAY_MILLISECONDS, "0");
        // With the delay set to 0 milliseconds just above, the link is past it and asks for the
        // password.
        AppHarness.launch("https://www.shop.example/reauth");
        AppHarness.waitFor("the password prompt", () -> AppHarness.shows("Please confirm your password"));
    }

    /** Presents the prompt as an authority does when an action needs the password again. */
    private static void presentReauth() throws Exception {
        // The route carries the authority and the fallback texts that the router uses for the
        // prompt.
        Route route = AccountSteps.route("/reauth");
        route.setAuthority(new AuthAction(AuthAction.AuthActionType.Login).getAuthority().getUid());
        route.setFallbackAlertMessage("For your security, please enter your password again to continue.");
        route.setFallbackAlertConfirmationTitle("Continue");
        // requestMode returns true only if the router took the LOGIN request.
        assertTrue(RouterService.getInstance().requestMode(route, RouterService.Mode.LOGIN));
        AppHarness.settle();
        // The prompt must be on screen before a test types into it.
        assertTrue(AppHarness.texts().toString(), AppHarness.shows("Please confirm your password"));
    }
}
