/*
 * Wraps AppHarness in the steps the account tests repeat. Every step acts on AppHarness.current,
 * the activity in front, and ends by pumping or settling the main looper, so the next step sees
 * the screen the app has moved to. Routes made by route carry the front activity as their calling
 * context, so the Controller treats them as opened from inside the app.
 */
package com.veldevan.shop.harness;

import android.view.Gravity;

import androidx.drawerlayout.widget.DrawerLayout;

import com.veldevan.shop.Controller;
import com.veldevan.shop.R;
import com.veldevan.shop.Route;
import com.veldevan.shop.ui.activity.BaseActivity;
import com.veldevan.shop.ui.activity.MainNavActivity;
import com.veldevan.shop.util.CallingContext;

/** Steps the account job tests share: the app started to its main navigation, routes, log in. */
public final class AccountSteps {

    private AccountSteps() {
    }

    /** Starts the app from its launcher to the main navigation, answering the first-start questions. */
    public static void startApp() throws Exception {
        AppHarness.startToMainNav();
    }

    /** Opens the route from the screen on top, as a tap on a link to it would. */
    public static boolean open(Route route) throws Exception {
        // handleRoute answers at once; the settle lets the screen it opens finish loading before
        // the caller looks.
        boolean handled = Controller.getInstance().handleRoute(route);
        AppHarness.settle();
        return handled;
    }

    public static Route route(String path) {
        return new Route(path, new CallingContext((BaseActivity) AppHarness.current));
    }

    /** Opens the drawer and taps the item with that text. */
    public static void drawer(String item) throws Exception {
        DrawerLayout drawer = AppHarness.current.findViewById(R.id.drawer_layout);
        // The drawer opens without animation and is then pumped, so its items are laid out and
        // visible to click's text search.
        drawer.openDrawer(Gravity.START, false);
        AppHarness.pump();
        AppHarness.click(item);
        AppHarness.settle();
    }

    /** Logs in through the login screen and waits until it has closed. */
    public static void logIn(String email, String password) throws Exception {
        open(route("/login"));
        AppHarness.type("login_email_field", email);
        AppHarness.type("login_password_field", password);
        AppHarness.click("Log in");
        // uncover always returns true; it runs first so the finished login activity is destroyed
        // and the one under it becomes current before the MainNavActivity check.
        AppHarness.waitFor("the login screen to close", () -> AppHarness.uncover() && AppHarness.current instanceof MainNavActivity);
        AppHarness.settle();
    }

    /** Gives the top activity's window the focus, as a device does for the window in front. */
    public static void focusWindow() {
        ((org.robolectric.shadows.ShadowViewRootImpl) org.robolectric.shadow.api.Shadow.extract(AppHarness.current.getWindow().getDecorView().getViewRootImpl())).callWindowFocusChanged(true);
        // Pumps so that any work the app posts on gaining focus runs before the next step.
        AppHarness.pump();
    }
}
