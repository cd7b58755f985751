package com.veldevan.shop.ui.view;

import android.view.View;
import android.view.ViewGroup;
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

    private SdkStubServer sdk;

    @After
    public void tearDown() {
        if (sdk != null) {
            sdk.stop();
        }
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Runs the app until the payment view sends its next message of the type (the page's side of the bridge). */
    private static String awaitSent(WebView webView, String previous, String actionType) throws Exception {
        String[] sent = new String[1];
        AppHarness.waitFor("the payment view's " + actionType, () -> {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            sent[0] = js == null ? null : js.replace("\\", "");
            return sent[0] != null && !sent[0].equals(previous) && sent[0].contains("\"actionType\":\"" + actionType + "\"");
        });
        return sent[0];
    }

    @Test
    public void authorisationScreenInitialisesLoadsAndAuthorisesThroughTheWebView() throws Exception {
        sdk = new SdkStubServer().start();
        KlarnaResourceEndpoint.ALTERNATIVE_1.setConfigUrl(sdk.configUrl());
        KlarnaMobileSDKCommon.INSTANCE.setApplication(RuntimeEnvironment.getApplication());
        AppHarness.startToMainNav();

        // the checkout has fetched a client token and opens the authorisation screen
        KlarnaService.Companion.getInstance().clear();
        KlarnaService.Companion.getInstance().setToken("client-token-1");
        Controller.getInstance().handleRoute(new Route("/klarna_authorize_screen", new CallingContext((BaseActivity) AppHarness.current)));
        AppHarness.waitFor("the Klarna payment view", () -> find(AppHarness.current.getWindow().getDecorView(), WebView.class) != null);
        WebView webView = find(AppHarness.current.getWindow().getDecorView(), WebView.class);
        Object hook = shadowOf(webView).getJavascriptInterface("SelvirenNativeHook");
        Method post = hook.getClass().getMethod("postMessage", String.class);
        post.invoke(hook, "{\"action\":\"handshake\",\"sender\":\"MessageBridge\",\"receiver\":\"Native\",\"messageId\":\"w1\",\"params\":{}}");

        String[][] answers = {
            {"initialize", "{\"actionType\":\"initialize\"}"},
            {"load", "{\"actionType\":\"load\",\"showForm\":\"true\",\"isAvailable\":\"true\"}"},
            {"load", "{\"actionType\":\"load\",\"showForm\":\"true\",\"isAvailable\":\"true\"}"},
            {"authorize", "{\"actionType\":\"authorize\",\"approved\":\"true\",\"authToken\":\"auth-token-9\",\"finalizeRequired\":\"false\"}"},
        };
        int id = 0;
        String sent = null;
        for (String[] answer : answers) {
            sent = awaitSent(webView, sent, answer[0]);
            post.invoke(hook, "{\"action\":\"actionToNative\",\"sender\":\"KlarnaPaymentsWrapper\",\"receiver\":\"Native\",\"messageId\":\"m" + (++id) + "\",\"params\":" + answer[1] + "}");
            ShadowLooper.idleMainLooper();
        }

        // the authorisation carried the bag as its session data, as JSON
        assertTrue(sent, sent.contains("\"sessionData\":\"{\"purchase_country\":\"US\",\"purchase_currency\":\"USD\""));
        AppHarness.waitFor("the authorisation result", () -> KlarnaService.Companion.getInstance().getResultCode() != null);
        assertEquals("auth-token-9", KlarnaService.Companion.getInstance().getResultCode());
        assertNull(KlarnaService.Companion.getInstance().getError());
    }
}
