/*
 * Plays the device around the app using static state only: current is the activity in front, and
 * started lists every ActivityController built here, in start order, which back, uncover,
 * background, returnFromOutside and stopActivities search. pump is the basic step, idling the main
 * looper and building each activity the app asked for, so waitFor, settle and startToMainNav are
 * loops of pump, a check and a 20 ms sleep under a wall-clock deadline. The screen readers walk
 * the views of current and of the newest showing dialog. A test runs launch or startToMainNav,
 * then its steps, then endApp or stopActivities before the next test's app.
 */
package com.veldevan.shop.harness;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.veldevan.shop.model.Config;
import com.veldevan.shop.model.Prefs;
import com.veldevan.shop.ui.activity.StartupActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.CanadaPostStub;
import stubs.CmsApiStub;
import stubs.InventoryStub;
import stubs.LogServiceStub;
import stubs.MarTechStub;
import stubs.MobileApiStub;
import stubs.NarvarStub;
import stubs.NgcCartStub;
import stubs.SearchApiStub;
import stubs.atg.AtgStubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of a run, shared by the start command (AppRun) and the job tests: starts the
 * stand-in servers on 127.0.0.1, points the app at them through its own Config override (Prefs
 * config_override_<key>, as the debug screen does), starts the launcher activity, answers what a
 * device would (starting the activities the app asks for, running the main looper while the app's
 * threads work) and reads the screen. The app's own classes do the rest.
 */
public final class AppHarness {

    public static MobileApiStub mobileApi;
    public static AtgStubServer atg;
    public static SearchApiStub search;
    public static CmsApiStub cms;
    public static InventoryStub inventory;
    public static CanadaPostStub canadaPost;
    public static LogServiceStub logService;
    public static MarTechStub marTech;
    public static NarvarStub narvar;
    public static NgcCartStub ngc;

    /** The activity on top, as a device would show it. */
    public static Activity current;
    /**
     * Every controller this harness built, in start order; back and uncover take the last live one
     * other than current as the activity under it.
     */
    private static final List<ActivityController<?>> started = new ArrayList<>();

    private AppHarness() {
    }

    /** Starts the stand-ins once per JVM. */
    public static synchronized void startStubs() throws Exception {
        if (mobileApi != null) {
            return;
        }
        mobileApi = new MobileApiStub().start();
        atg = new AtgStubServer().start();
        search = new SearchApiStub().start();
        cms = new CmsApiStub().start();
        inventory = new InventoryStub().start();
        canadaPost = new CanadaPostStub().start();
        logService = new LogServiceStub().start();
        marTech = new MarTechStub().start();
        narvar = new NarvarStub().start();
        ngc = new NgcCartStub().start();
    }

    /** Points the app at the stand-ins, through the override the app reads first. */
    public static void pointAppAtStubs() throws Exception {
        startStubs();
        override(Config.Key.MOBILE_API_PATH, mobileApi.getApiPath());
        override(Config.Key.MOBILE_API_KEY, mobileApi.getKey());
        override(Config.Key.ATG_API_PATH, atg.baseUrl());
        override(Config.Key.SEARCH_API_PATH, search.getApiPath());
        override(Config.Key.SEARCH_API_HMAC_KEY, SearchApiStub.DEFAULT_KEY);
        override(Config.Key.CONTENTFUL_API_PATH, cms.getApiPath());
        override(Config.Key.CONTENTFUL_PREVIEW_API_PATH, cms.getPreviewApiPath());
        override(Config.Key.STORE_INVENTORY_API_PATH, inventory.getStoreInventoryApiPath());
        override(Config.Key.STORE_INVENTORY_API_KEY, InventoryStub.DEFAULT_STORE_INVENTORY_KEY);
        override(Config.Key.YANTRIKS_API_PATH, inventory.getYantriksApiPath());
        override(Config.Key.YANTRIKS_API_KEY, InventoryStub.DEFAULT_YANTRIKS_KEY);
        override(Config.Key.OMS_PROXY_PROXY_PATH, inventory.getOmsProxyPath());
        override(Config.Key.OMS_PROXY_PROXY_KEY, InventoryStub.DEFAULT_OMS_PROXY_KEY);
        override(Config.Key.CANADA_POST_API_PROXY_PATH, canadaPost.getProxyPath());
        override(Config.Key.CANADA_POST_API_HMAC_KEY, CanadaPostStub.DEFAULT_KEY);
        override(Config.Key.LOG_SERVICE_PROXY_API_PATH, logService.getApiPath());
        override(Config.Key.LOG_SERVICE_PROXY_HMAC_KEY, LogServiceStub.DEFAULT_KEY);
        override(Config.Key.MAR_TECH_API_PATH, marTech.getApiPath());
        override(Config.Key.MAR_TECH_API_KEY, MarTechStub.DEFAULT_KEY);
        override(Config.Key.NARVAR_API_PATH, narvar.getApiPath());
        override(Config.Key.NGC_API_PATH, ngc.getApiPath());
        override(Config.Key.NGC_API_KEY, NgcCartStub.DEFAULT_API_KEY);
        override(Config.Key.NGC_API_HMAC_KEY, NgcCartStub.DEFAULT_HMAC_KEY);
        override(Config.Key.SCENE7_IMAGE_PATH, mobileApi.getBaseUrl());
        // gift card requests are signed with this key before they reach the commerce stand-in
        override(Config.Key.ATG_GIFT_CARD_SECURE_API_KEY, "gift-card-key");
        // the connectivity probe's fixed address, pointed at this machine
        override(Config.Key.INTERNET_PROBE_HOST, "127.0.0.1");
        override(Config.Key.INTERNET_PROBE_PORT, String.valueOf(java.net.URI.create(mobileApi.getBaseUrl()).getPort()));
    }

    public static void override(Config.Key key, String value) {
        Prefs.getInstance().setConfigOverride(key.getKeyString(), value);
    }

    /** Starts the launcher activity with an optional deep link, as the launcher or a link would. */
    public static StartupActivity launch(String deepLink) throws Exception {
        return launch(StartupActivity.class, deepLink);
    }

    /**
     * Runs the main looper, and starts each activity that the app asked for, until the condition
     * holds (or the time runs out, which fails).
     */
    public static void waitFor(String what, BooleanSupplier condition) throws Exception {
        // The deadline is wall-clock time, 30 seconds from the call, and it is checked after each
        // pump.
        long end = System.currentTimeMillis() + 30_000;
        while (true) {
            // Pumping before the check lets the condition see the activities and posted work of
            // the last pass; a condition already true returns after one pump.
            pump();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                // The failure lists the texts on screen, to show where the app stopped.
                throw new AssertionError("timed out waiting for " + what + "; on screen: " + texts());
            }
            // The sleep gives the app's background threads time to deliver results to the main
            // looper.
            Thread.sleep(20);
        }
    }

    /** Runs the app until what it shows stays the same for a second (at most 30 seconds). */
    public static void settle() throws Exception {
        long end = System.currentTimeMillis() + 30_000;
        // last starts as null, so the first pass always counts as a change.
        List<String> last = null;
        long since = System.currentTimeMillis();
        // When 30 seconds pass without the screen holding still, the loop ends and settle returns
        // without failing, unlike waitFor.
        while (System.currentTimeMillis() < end) {
            pump();
            List<String> now = texts();
            // A screen showing Loading… never counts as stable, so settle waits past a spinner
            // even while the texts stay the same.
            if (!now.equals(last) || now.contains("Loading…")) {
                last = now;
                since = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - since > 1000) {
                // Reached once the same texts have stood for over 1000 ms.
                return;
            }
            Thread.sleep(20);
        }
    }

    /** Waits until the top activity is of the class. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T waitForActivity(Class<T> type) throws Exception {
        // waitFor returns only once current is an instance of type, which makes the unchecked cast
        // hold.
        waitFor(type.getSimpleName(), () -> type.isInstance(current));
        return (T) current;
    }

    /** Runs what is due on the main looper and starts the activities asked for. */
    public static void pump() {
        // Runs every task now due on the main looper before looking for started activities.
        ShadowLooper.idleMainLooper();
        Application application = RuntimeEnvironment.getApplication();
        while (true) {
            // getNextStartedActivity removes the intent it returns, so each start request is
            // handled once; starts made through the application context are taken before those of
            // the front activity.
            Intent next = shadowOf(application).getNextStartedActivity();
            if (next == null && current != null) {
                next = shadowOf(current).getNextStartedActivity();
            }
            if (next == null) {
                break;
            }
            // After each start the looper runs again, since the new activity's setup can post work
            // or ask for another activity; the loop ends when neither source has an intent left.
            startActivity(next);
            ShadowLooper.idleMainLooper();
        }
    }

    /** Intents that no activity of the app answers (a browser, the dialler ...): left to the device. */
    public static final List<Intent> outside = new ArrayList<>();

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void startActivity(Intent intent) {
        android.content.ComponentName component = intent.getComponent();
        // An implicit intent is resolved through the package manager, and one that resolves to no
        // activity, or to another package, is recorded in outside and not started.
        if (component == null) {
            android.content.pm.ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
            if (info == null || info.activityInfo == null || !info.activityInfo.packageName.equals(RuntimeEnvironment.getApplication().getPackageName())) {
                outside.add(intent);
                return;
            }
            component = new android.content.ComponentName(info.activityInfo.packageName, info.activityInfo.name);
        }
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(component.getClassName());
            // FLAG_ACTIVITY_CLEAR_TASK destroys every activity not yet destroyed and empties
            // started, so the new activity is the only one left.
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
                for (ActivityController<?> controller : started) {
                    if (!controller.get().isDestroyed()) {
                        controller.pause().stop().destroy();
                    }
                }
                started.clear();
            } else if (current != null && !current.isFinishing()) {
                // Without that flag, the front activity is paused and stopped but kept, unless it
                // is finishing, so that back or uncover can bring it back.
                for (ActivityController<?> controller : started) {
                    if (controller.get() == current) {
                        controller.pause().stop();
                    }
                }
            }
            // The copy carries the resolved component without changing the app's own intent, and
            // setup drives the new activity to resumed before it becomes current.
            ActivityController controller = Robolectric.buildActivity(type, new Intent(intent).setComponent(component));
            started.add(controller);
            current = (Activity) controller.setup().get();
        } catch (ClassNotFoundException e) {
            // A component the test classpath cannot load fails the test.
            throw new AssertionError(e);
        }
    }

    /** The latest dialog still showing, if any. */
    public static Dialog dialog() {
        // Dialogs come back in the order they were shown, so walking from the end finds the newest
        // one still showing and skips any dismissed since.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) {
                return shown.get(i);
            }
        }
        return null;
    }

    /** The texts shown: the top activity's, then the dialog's. */
    public static List<String> texts() {
        // Activity texts come first, then those of the newest showing dialog only; dialogShows
        // reads all of them.
        List<String> texts = new ArrayList<>();
        if (current != null && current.getWindow() != null) {
            collectTexts(current.getWindow().getDecorView(), texts);
        }
        Dialog dialog = dialog();
        if (dialog != null && dialog.getWindow() != null) {
            collectTexts(dialog.getWindow().getDecorView(), texts);
        }
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        // A view that is GONE or INVISIBLE is skipped with all its children, even when a child is
        // itself marked visible.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Text is trimmed and blank text is left out, so the list holds only words a user
            // could read.
            if (text != null && text.toString().trim().length() > 0) {
                texts.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }

    /** Clicks the shown view (dialog first) whose text is the given one, as a finger would. */
    public static void click(String text) {
        View view = null;
        Dialog dialog = dialog();
        if (dialog != null && dialog.getWindow() != null) {
            // The newest dialog is searched first, since it sits over the activity and takes the
            // touch.
            view = findText(dialog.getWindow().getDecorView(), text);
        }
        if (view == null && current != null) {
            view = findText(current.getWindow().getDecorView(), text);
        }
        if (view == null) {
            throw new AssertionError("no \"" + text + "\" on screen: " + texts());
        }
        // A matched label is often not clickable itself, so the walk climbs to the nearest
        // clickable ancestor, such as the row holding the label, and stops at the decor view when
        // there is none.
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        // Pumps so that an activity the click started is built before the next step.
        pump();
    }

    /** Whether the text is on screen. */
    public static boolean shows(String text) {
        // Matches whole trimmed texts only, so shows("Log") is false when the screen reads Log in.
        return texts().contains(text);
    }

    private static View findText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // Compares the whole trimmed text, with case included.
        if (view instanceof TextView && text.equals(String.valueOf(((TextView) view).getText()).trim())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Children are searched from last to first, so where two views hold the same text, the
            // one drawn later, on top, is found.
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Writes a PNG of the top activity's window (and the dialog over it). */
    public static void screenshot(File file) throws IOException {
        View root = current.getWindow().getDecorView();
        // A window not yet laid out has zero size, so 480 by 800 is used instead and a bitmap can
        // still be made.
        int width = root.getWidth() > 0 ? root.getWidth() : 480;
        int height = root.getHeight() > 0 ? root.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        Dialog dialog = dialog();
        if (dialog != null && dialog.getWindow() != null) {
            View dialogView = dialog.getWindow().getDecorView();
            canvas.save();
            // The dialog is drawn centred over the activity: a 480-wide window and a 400-wide
            // dialog give a left offset of 40, and Math.max keeps a dialog larger than the window
            // at the origin.
            canvas.translate(Math.max(0, (width - dialogView.getWidth()) / 2f), Math.max(0, (height - dialogView.getHeight()) / 2f));
            dialogView.draw(canvas);
            canvas.restore();
        }
        // Creates the parent directories so the PNG can be written into a folder that does not
        // exist yet.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Forgets the activities of an earlier test's app, so that a later launch in the same JVM does
     * not stop or destroy them in the new app (each Robolectric test starts a new app).
     */
    public static void forgetActivities() {
        // Clears the lists only and stops nothing; stopActivities is the one that pauses and stops
        // the activities.
        started.clear();
        current = null;
        outside.clear();
    }

    /**
     * From the launcher (with an optional deep link) to the main navigation, answering the first
     * start's questions as a user would when they come (rooted-device warning: Continue; the
     * region): a later test in the same JVM finds the app's stored answers and is not asked.
     */
    public static void startToMainNav(String link, String region) throws Exception {
        // Resetting first makes current null, so the loop below waits for this launch's
        // MainNavActivity rather than an earlier test's.
        forgetActivities();
        launch(link);
        // Allows sixty seconds, twice waitFor's limit, to cover the first start's questions and
        // loading.
        long end = System.currentTimeMillis() + 60_000;
        while (!(current instanceof com.veldevan.shop.ui.activity.MainNavActivity)) {
            pump();
            // shows looks at both the activity and the newest dialog, so the region list is found
            // wherever it appears; a picked region is then confirmed with Continue.
            if (shows(region)) {
                click(region);
                click("Continue");
            } else if (dialog() != null && shows("Continue")) {
                // Without the region on screen, a Continue inside a dialog answers the
                // rooted-device warning, while a Continue on the activity alone is left untouched.
                click("Continue");
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the main navigation; on screen: " + texts());
            }
            Thread.sleep(20);
        }
        // Settles after arriving, so the main navigation has finished loading.
        settle();
    }

    /** startToMainNav at a first start, picking the United States. */
    public static void startToMainNav() throws Exception {
        // The region must be given as its full label text, since click matches whole texts.
        startToMainNav(null, "United States $USD");
    }

    /**
     * Starts a launcher activity of the given class (StartupActivity, or a test's subclass standing
     * for a device) with an optional deep link, and returns it, whatever is on top after the pump
     * (a start that asks nothing has gone on to the main navigation).
     */
    public static StartupActivity launch(Class<? extends StartupActivity> type, String deepLink) throws Exception {
        // the app's start (Logger.initialize) keeps the default crash handler it finds to hand crashes
        // on to: a device starts it once a process, but a later test's app in this JVM finds the
        // earlier one's, its own, which would call itself for ever; start it from the JVM's (none)
        Thread.setDefaultUncaughtExceptionHandler(null);
        // Logger is started again only after the handler is cleared, at the WARNING level.
        com.veldevan.kernel.Logger.initialize(com.veldevan.kernel.Logger.Level.WARNING);
        // The overrides are written before the activity is built, so the app's first Config reads
        // find them.
        pointAppAtStubs();
        // A deep link arrives as a VIEW intent carrying the link as its data, while a plain start
        // is a MAIN intent.
        Intent intent = deepLink != null ? new Intent(Intent.ACTION_VIEW, Uri.parse(deepLink)) : new Intent(Intent.ACTION_MAIN);
        intent.setClass(RuntimeEnvironment.getApplication(), type);
        ActivityController<? extends StartupActivity> controller = Robolectric.buildActivity(type, intent);
        started.add(controller);
        current = controller.setup().get();
        // The pump may start further activities, so current can differ from the launcher returned
        // here.
        pump();
        return controller.get();
    }

    /** Whether any showing dialog holds the text (dialog() is only the latest, which may be gone). */
    public static boolean dialogShows(String text) {
        // Reads every dialog shown so far, and one no longer showing contributes no texts.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            List<String> texts = new ArrayList<>();
            if (shown.isShowing() && shown.getWindow() != null) {
                collectTexts(shown.getWindow().getDecorView(), texts);
            }
            if (texts.contains(text)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Presses back, as the device's back button does; when the top activity finishes, the one under
     * it comes back to the front.
     */
    public static void back() {
        Activity top = current;
        // The app handles back itself, and it may finish the activity, start another, or do
        // neither.
        top.onBackPressed();
        pump();
        // Nothing more is needed when the press started another activity or did not finish this
        // one.
        if (current != top || !top.isFinishing()) {
            return;
        }
        ActivityController<?> under = null;
        // Iterates over a copy because the top's controller is removed inside the loop, and under
        // ends as the last live controller in start order.
        for (ActivityController<?> controller : new ArrayList<>(started)) {
            if (controller.get() == top) {
                controller.pause().stop().destroy();
                started.remove(controller);
            } else if (!controller.get().isFinishing() && !controller.get().isDestroyed()) {
                under = controller;
            }
        }
        if (under != null) {
            // The activity under the finished one is restarted, resumed and made current; with
            // none live, current stays the finished activity.
            under.restart().resume();
            current = under.get();
        }
        pump();
    }

    /** Types the text into the shown view with that id name (an EditText, or the one inside it), as a keyboard would. */
    public static void type(String idName, String text) {
        // The id is looked up by name in the app's package, so tests name fields as the layouts
        // do.
        int id = RuntimeEnvironment.getApplication().getResources().getIdentifier(idName, "id", RuntimeEnvironment.getApplication().getPackageName());
        View view = null;
        Dialog dialog = dialog();
        if (dialog != null && dialog.getWindow() != null) {
            // The newest dialog is searched first, then the front activity.
            view = dialog.getWindow().getDecorView().findViewById(id);
        }
        if (view == null) {
            view = current.getWindow().getDecorView().findViewById(id);
        }
        if (view == null) {
            throw new AssertionError("no view " + idName + " on screen: " + texts());
        }
        // The id may name a container, and the first EditText inside it in depth-first order
        // receives the text.
        android.widget.EditText field = firstEditText(view);
        if (field == null) {
            throw new AssertionError("no text field in " + idName);
        }
        // Focus comes first, as only the focused field receives typed text on a device.
        field.requestFocus();
        field.setText(text);
        pump();
    }

    private static android.widget.EditText firstEditText(View view) {
        if (view instanceof android.widget.EditText) {
            return (android.widget.EditText) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                android.widget.EditText found = firstEditText(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * When the top activity has finished (closed by the app), destroys it and shows the one under
     * it again, as the device would. Returns true, so it can lead a waitFor condition.
     */
    public static boolean uncover() {
        // Repeats while current is finishing, since running the looper after a restart can finish
        // the uncovered activity as well.
        while (current != null && current.isFinishing()) {
            ActivityController<?> top = null;
            ActivityController<?> under = null;
            // The last live controller in start order other than current becomes the one under it,
            // and finished or destroyed ones are passed over.
            for (ActivityController<?> controller : started) {
                if (controller.get() == current) {
                    top = controller;
                } else if (!controller.get().isFinishing() && !controller.get().isDestroyed()) {
                    under = controller;
                }
            }
            if (top != null) {
                top.pause().stop().destroy();
                started.remove(top);
            }
            // With no live activity left, current becomes null and the loop ends.
            current = under == null ? null : under.get();
            if (under != null) {
                under.restart().start().resume();
            }
            ShadowLooper.idleMainLooper();
        }
        // Always true, so that a waitFor condition starting with uncover() tidies the stack before
        // checking the rest.
        return true;
    }

    /** The first view of the type on the top activity's screen, in layout order, or null. */
    public static <T extends View> T find(Class<T> type) {
        // Searches depth first, with the decor view included and no visibility check, so a hidden
        // view can be returned.
        return find(current.getWindow().getDecorView(), type);
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The web view shown on the top activity, the one drawn last where pages stack, or null. */
    public static WebView shownWebView() {
        return shownWebView(current.getWindow().getDecorView());
    }

    private static WebView shownWebView(View view) {
        // isShown needs the view and all of its ancestors to be visible.
        if (view instanceof WebView && view.isShown()) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            // Children are searched from last to first, so that among stacked pages the one added
            // last, drawn on top, is found.
            for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--) {
                WebView found = shownWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Starts a card gateway stand-in and points the card SDK and the app's payment services at it; the caller stops it. */
    public static stubs.sdk.CardGatewayStub startCardGateway() throws Exception {
        stubs.sdk.CardGatewayStub gateway = new stubs.sdk.CardGatewayStub().start();
        // The gateway URL is set on the SDK's test environment, a static setting that outlasts the
        // test, and the override below turns the app's test-environment switch on.
        com.selmezo.inappsdk.connectors.inapp.InAppSDKApiClient.Environment.ENV_TEST.setGatewayUrl(gateway.gatewayUrl());
        override(Config.Key.CYBER_SOURCE_USE_TEST_ENVIRONMENT, "true");
        override(Config.Key.ATG_PAYMENT_SERVICE_API_PATH, gateway.paymentServicePath());
        override(Config.Key.ATG_PAYMENT_SERVICE_API_KEY, stubs.sdk.CardGatewayStub.API_KEY);
        override(Config.Key.ATG_PAYMENT_SERVICE_API_HMAC_KEY, stubs.sdk.CardGatewayStub.PAYMENT_HMAC_KEY);
        override(Config.Key.CYBER_SOURCE_MERCHANT_SERVICE_API_PATH, gateway.merchantServicePath());
        override(Config.Key.CYBER_SOURCE_MERCHANT_SERVICE_HMAC_KEY, stubs.sdk.CardGatewayStub.MERCHANT_HMAC_KEY);
        return gateway;
    }

    /**
     * An intent from outside (a browser's return address) to the top activity, which had left for
     * it, as the device delivers it to a single-task activity: the activity the intent resolves to
     * must be the top one; it is stopped, handed the intent (onNewIntent) and shown again.
     */
    public static void returnFromOutside(Intent intent) {
        // The intent must resolve to the class of the front activity, or the test fails and names
        // both.
        android.content.pm.ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        if (info == null || !info.activityInfo.name.equals(current.getClass().getName())) {
            throw new AssertionError("no top activity answers " + intent + " (" + (info == null ? null : info.activityInfo.name) + ", top " + current + ")");
        }
        for (ActivityController<?> controller : started) {
            if (controller.get() == current) {
                // The activity is stopped, handed the intent, then restarted and resumed, the
                // order a single-task activity sees when an outside app returns to it.
                controller.pause().stop();
                controller.newIntent(intent);
                controller.restart().start().resume();
            }
        }
        // Only the looper is idled here, not pump, so an activity the intent starts is built on
        // the next pump.
        ShadowLooper.idleMainLooper();
    }

    /** Another app on top for the seconds (the main looper runs on, past the app's pause check), then the app's return. */
    public static void background(int seconds) {
        for (ActivityController<?> controller : new ArrayList<>(started)) {
            if (controller.get() == current) {
                controller.pause().stop();
                // Idling the looper for the given seconds moves its clock forward, so any tasks
                // the app delayed by that long after pausing run while it is stopped.
                ShadowLooper.idleMainLooper(seconds, java.util.concurrent.TimeUnit.SECONDS);
                controller.restart().start().resume();
            }
        }
        pump();
    }

    /**
     * Pauses and stops the activities this test started, in this test's app: their fragments leave
     * the static status notifiers (DBStatus ...), which would otherwise call them on the next test's
     * database updates in the same JVM (forgetActivities leaves them running).
     */
    public static void stopActivities() {
        // Only activities still live are paused and stopped. None is destroyed and started keeps
        // them all, until the forgetActivities in startToMainNav clears the list.
        for (ActivityController<?> controller : started) {
            Activity activity = controller.get();
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                controller.pause().stop();
            }
        }
        pump();
    }

    /**
     * Ends this test's app as its process would end: lets its commerce requests finish (at most 30
     * seconds), then stops its activities. Left running, they would go on in the next test's app in
     * this JVM (an action finds its authority anew, in the Network started last): a failed
     * checkout's syncs signed that app in with this test's shopper, or asked it for a login.
     */
    public static void endApp() throws Exception {
        com.veldevan.shop.network.Authority atg = com.veldevan.shop.network.Network.getInstance().findAuthority("ATGAuthority");
        long end = System.currentTimeMillis() + 30_000;
        // Waits while the authority still has queued action types, pumping so their results reach
        // the main looper; after 30 seconds it goes on without failing.
        while (!atg.getQueuedActionTypes().isEmpty() && System.currentTimeMillis() < end) {
            pump();
            Thread.sleep(20);
        }
        stopActivities();
    }
}
