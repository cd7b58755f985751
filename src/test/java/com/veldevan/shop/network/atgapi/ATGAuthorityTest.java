/*
 * Tests the commerce server session through the atg server in AppHarness. The run helper executes
 * an AuthAction directly and blocks until its callback, turning the outcome into null or an
 * AppError. The first test counts issued tokens: repeated calls issue none, one 401 triggers a
 * renewal and a successful repeat, and a second 401 after the renewal fails the call after exactly
 * one renewal's worth of tokens. The second test drives the forgot-password screen: the server's
 * error text is shown as it comes, a single 503 is retried until success, and 503s past the retry
 * limit show the app's own outage message.
 */
package com.veldevan.shop.network.atgapi;

import com.veldevan.kernel.AppError;
import com.veldevan.shop.harness.AccountSteps;
import com.veldevan.shop.harness.AppHarness;
import com.veldevan.shop.model.Config;
import com.veldevan.shop.model.DataObject;
import com.veldevan.shop.model.DataObjectSource;
import com.veldevan.shop.model.Model;
import com.veldevan.shop.network.AuthAction;
import com.veldevan.shop.network.LoginStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The commerce session: its token, and the server's error answers reaching the screen. */
@RunWith(RobolectricTestRunner.class)
public class ATGAuthorityTest {

    /** Queues an action of the type, as the model does, and waits for its outcome: null when it succeeded. */
    private static AppError run(AuthAction.AuthActionType type) throws Exception {
        // One-slot arrays let the callback lambda write results that the waiting code reads back.
        AppError[] outcome = new AppError[1];
        // done[0] marks that the callback ran, and done[1] keeps its success flag.
        boolean[] done = new boolean[2];
        DataObject data = new DataObject(Model.getInstance().getContext(), "", DataObjectSource.Static);
        new AuthAction(type, data, null, (action, success, error) -> {
            done[0] = true;
            done[1] = success;
            // A failure that reports no error still yields a non-null AppError, so null is
            // returned only on success.
            outcome[0] = success ? null : (error != null ? error : new AppError("failed", "failed"));
        }).execute();
        AppHarness.waitFor(type + " to end", () -> done[0]);
        return outcome[0];
    }

    @Test
    public void sessionTokenFetchedOnceReusedAndRenewedOnceWhenRefused() throws Exception {
        AccountSteps.startApp();
        AppHarness.atg.addAccount("sam@example.com", "Secret123!", "Sam", "Roe");
        AccountSteps.logIn("sam@example.com", "Secret123!");
        // Baseline count, so the checks below measure only the tokens issued by these calls.
        int tokens = AppHarness.atg.tokensIssued();

        // later calls send the session's token again (the stand-in refuses calls without one)
        assertNull(run(AuthAction.AuthActionType.ProfileAddressSync));
        assertNull(run(AuthAction.AuthActionType.ProfileInfoSync));
        assertEquals(tokens, AppHarness.atg.tokensIssued());

        // the token refused once: a new session, a new login with the saved credentials, the call made again
        AppHarness.atg.failNext("profile/storedaddresses", 401, 1);
        assertNull(run(AuthAction.AuthActionType.ProfileAddressSync));
        // renewal is the number of tokens one renewal costs, and it is reused below as the
        // expected count.
        int renewal = AppHarness.atg.tokensIssued() - tokens;
        assertTrue(renewal > 0);
        assertTrue(LoginStatus.isLoggedIn());

        // refused again after the renewal: the call fails after one renewal instead of renewing without end
        tokens = AppHarness.atg.tokensIssued();
        // Two refusals: the first call and the call repeated after the renewal both get 401.
        AppHarness.atg.failNext("profile/storedaddresses", 401, 2);
        assertFalse(run(AuthAction.AuthActionType.ProfileAddressSync) == null);
        // The count equals exactly one renewal's worth of tokens, so a second renewal would fail
        // this check.
        assertEquals(renewal, AppHarness.atg.tokensIssued() - tokens);
    }

    @Test
    public void errorAnswerReachesTheScreenAsItsMessage() throws Exception {
        AccountSteps.startApp();
        AccountSteps.open(AccountSteps.route("/forgot_password"));
        AppHarness.type("email", "nobody@example.com");
        AppHarness.click("Submit");
        // The message text comes from the server's answer, not from the app's strings.
        AppHarness.waitFor("the server's message", () -> AppHarness.shows("No account uses this email address."));
        AppHarness.click("OK");
        // Lets the dialog close before the same screen is used again.
        AppHarness.settle();

        // a 5xx is asked again, and the answer after it reaches the screen
        AppHarness.atg.addAccount("olga@example.com", "Secret123!", "Olga", "Dee");
        AppHarness.type("email", "olga@example.com");
        // A single 503: the app's retry gets the next answer, which succeeds.
        AppHarness.atg.failNext("profile/forgotpassword", 503, 1);
        AppHarness.click("Submit");
        AppHarness.waitFor("the reset mail notice", () -> AppHarness.shows("Check your email"));
        AppHarness.click("OK");
        AppHarness.settle();

        // the server still down when the retries are spent (503, a page instead of JSON): the app's own words
        AccountSteps.open(AccountSteps.route("/forgot_password"));
        // Allows one attempt against the two refusals below, so the retries are spent before the
        // server answers.
        AppHarness.override(Config.Key.HTTP_REQUEST_MAX_RETRY_ATTEMPTS, "1");
        AppHarness.type("email", "olga@example.com");
        AppHarness.atg.failNext("profile/forgotpassword", 503, 2);
        AppHarness.click("Submit");
        AppHarness.waitFor("the down message", () -> AppHarness.shows("Our store is temporarily unavailable. Please try again later."));
    }
}
