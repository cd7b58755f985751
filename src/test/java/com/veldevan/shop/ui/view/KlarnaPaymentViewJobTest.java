/*
 * Runs the app's authorisation screen against the SDK's payment web view, with a local SDK server
 * supplying its config and this class playing the page's end of the bridge. The test sets a client
 * token on KlarnaService and routes to the screen. Once the web view exists, approveOnPage answers
 * each message the view evaluates into it. The result code then set on KlarnaService is checked,
 * and the server is stopped after each test.
 */
package com.veldevan.shop.ui.view;

import android.os.Looper;
import android.webkit.WebView;

import com.selviren.mobile.sdk.api.KlarnaMobileSDKCommon;
import com.selviren.mobile.sdk.api.KlarnaResourceEndpoint;
import com.veldevan.shop.Controller;
import com.veldevan.shop.Route;
import com.veldevan.shop.harness.AppHarness;
import com.veldevan.shop.service.KlarnaService;
import com.veldevan.shop.ui.activity.BaseActivity;
import com.veldevan.shop.util.CallingContext;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;

import stubs.sdk.SdkStubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 25: the app's Klarna authorisation screen drives the bundled payment view through its web
 * view's message bridge: initialise with the checkout's client token, load, authorise; the web
 * content's answers (played here as the page would send them) reach the app's result.
 */
@RunWith(RobolectricTestRunner.class)
public class KlarnaPaymentViewJobTest {

    /**
     * Started by the test and stopped in tearDown; it is still null if the test failed before
     * starting it.
     */
    private SdkStubServer sdk;

    @After
    public void tearDown() {
        if (sdk != null) {
            sdk.stop();
        }
    }

    /**
     * Plays the payment page's side of the web view's bridge: the handshake, then an answer to each
     * message the view sends, the shopper approving with the auth token. Returns the messages the
     * view sent (initialize, load, load, authorize).
     */
    public static String[] approveOnPage(WebView webView, String authToken) throws Exception {
        // The view's bridge object, looked up by the name it was added under; reflection calls its
        // postMessage as page script would.
        Object hook = shadowOf(webView).getJavascriptInterface("SelvirenNativeHook");
        Method post = hook.getClass().getMethod("postMessage", String.class);
        // The handshake opens the bridge; messages the view queued until then go out after it.
        post.invoke(hook, "{\"action\":\"handshake\",\"sender\":\"MessageBridge\",\"receiver\":\"Native\",\"messageId\":\"w1\",\"params\":{}}");
        // One answer per message the view sends, in the order sent: initialise, two loads, then
        // authorise with approval and the token. Each answer's actionType matches the message it
        // replies to.
        String[][] answers = {
            {"initialize", "{\"actionType\":\"initialize\"}"},
            {"load", "{\"actionType\":\"load\",\"showForm\":\"true\",\"isAvailable\":\"true\"}"},
            {"load", "{\"actionType\":\"load\",\"showForm\":\"true\",\"isAvailable\":\"true\"}"},
            {"authorize", "{\"actionType\":\"authorize\",\"approved\":\"true\",\"authToken\":\"" + authToken + "\",\"finalizeRequired\":\"false\"}"},
        };
        String[] sent = new String[answers.length];
        for (int i = 0; i < answers.length; i++) {
            // The previous message is passed so the same evaluated script is not taken twice,
            // which matters for the two loads.
            sent[i] = awaitSent(webView, i == 0 ? null : sent[i - 1], answers[i][0]);
            post.invoke(hook, "{\"action\":\"actionToNative\",\"sender\":\"KlarnaPaymentsWrapper\",\"receiver\":\"Native\",\"messageId\":\"m" + (i + 1) + "\",\"params\":" + answers[i][1] + "}");
            // Runs the work the answer posted to the main looper before waiting for the next
            // message.
            ShadowLooper.idleMainLooper();
        }
        return sent;
    }

    /**
     * Runs the app one task at a time until the payment view sends its next message of the type (the
     * page's side of the bridge): messages held for the page's handshake go out just before its answer.
     */
    private static String awaitSent(WebView webView, String previous, String actionType) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Thirty seconds of wall time bound the loop.
        for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end; ) {
            // Runs queued tasks one at a time; when none is due, advances the clock 100 ms so
            // delayed tasks come due.
            if (looper.isIdle()) looper.idleFor(100, TimeUnit.MILLISECONDS); else looper.runOneTask();
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            // Backslashes are stripped so that escaped quotes in the evaluated script match the
            // plain pattern.
            String sent = js == null ? null : js.replace("\\", "");
            // Only the last evaluated script is read, which is why tasks run singly between reads.
            if (sent != null && !sent.equals(previous) && sent.contains("\"actionType\":\"" + actionType + "\"")) return sent;
        }
        throw new AssertionError("the payment view sent no " + actionType);
    }

    @Test
    public void authorisationScreenInitialisesLoadsAndAuthorisesThroughTheWebView() throws Exception {
        sdk = new SdkStubServer().start();
        // Points the SDK's config fetches at the local server.
        KlarnaResourceEndpoint.ALTERNATIVE_1.setConfigUrl(sdk.configUrl());
        // Gives the SDK the application before the payment view is created.
        KlarnaMobileSDKCommon.INSTANCE.setApplication(RuntimeEnvironment.getApplication());
        AppHarness.startToMainNav();

        // the checkout has fetched a client token and opens the authorisation screen
        KlarnaService.Companion.getInstance().clear();
        // The screen initialises the view with this token.
        KlarnaService.Companion.getInstance().setToken("client-token-1");
        Controller.getInstance().handleRoute(new Route("/klarna_authorize_screen", new CallingContext((BaseActivity) AppHarness.current)));
        // The view appears some time after the route is handled, so the test polls for it.
        AppHarness.waitFor("the Klarna payment view", () -> AppHarness.find(WebView.class) != null);
        WebView webView = AppHarness.find(WebView.class);
        String[] sent = approveOnPage(webView, "auth-token-9");

        // the authorisation carried the bag as its session data, as JSON
        assertTrue(sent[3], sent[3].contains("\"sessionData\":\"{\"purchase_country\":\"US\",\"purchase_currency\":\"USD\""));
        // The result arrives asynchronously after the authorise answer.
        AppHarness.waitFor("the authorisation result", () -> KlarnaService.Companion.getInstance().getResultCode() != null);
        assertEquals("auth-token-9", KlarnaService.Companion.getInstance().getResultCode());
        assertNull(KlarnaService.Companion.getInstance().getError());
    }
}
