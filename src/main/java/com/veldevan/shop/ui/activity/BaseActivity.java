/*
 * Shared base for the app's activities, tying each one into the router and the Controller's
 * root-activity slot and managing a toolbar with custom title and back views. Lifecycle callbacks
 * register and unregister the activity with RouterService, mark it as root on create and on start,
 * and clear that slot on destroy only if no other activity has claimed it. A route built from an
 * intent extra is kept for subclasses, which must supply showFragment and openRoute. Back presses
 * go to the router first, and activity results are handed to the fragment in main_container.
 */
package com.veldevan.shop.ui.activity;

import android.animation.ObjectAnimator;
import android.animation.StateListAnimator;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import app.gateway.TextUtils2;

import com.google.android.material.appbar.AppBarLayout;
import com.veldevan.kernel.Logger;
import com.veldevan.shop.Controller;
import com.veldevan.shop.R;
import com.veldevan.shop.Route;
import com.veldevan.shop.RouterService;
import com.veldevan.shop.model.Config;
import com.veldevan.shop.ui.fragment.BaseFragment;
import com.veldevan.shop.util.ApplicationUtil;
import com.veldevan.shop.util.CallingContext;
import com.veldevan.shop.util.ViewUtil;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public abstract class BaseActivity extends AppCompatActivity {
    private static final String logTag = BaseActivity.class.getSimpleName();

    private Route route;
    private Toolbar toolbar;
    private AppBarLayout appBarLayout;
    /**
     * True between onSaveInstanceState and the next onResume; read through isStateLost.
     */
    private boolean stateSaved;

    public interface ActivityResultHandler {
        void handleActivityResult(int requestCode, int resultCode, @Nullable Intent data);
    }

    public void setTitleVisible(boolean visible) {
        if (toolbar != null) {
            // The toolbar layout must contain a view with id title for this call.
            toolbar.findViewById(R.id.title).setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public abstract void showFragment(@NonNull BaseFragment fragment);

    public abstract void openRoute(@NonNull Route route);

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context with ViewPump lets its interceptors act on every view this
        // activity inflates.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the fragment in main_container gets the result, and only if it implements
        // ActivityResultHandler.
        final Fragment fragment = getFragmentManager().findFragmentById(R.id.main_container);
        if (fragment instanceof ActivityResultHandler) {
            ((ActivityResultHandler) fragment).handleActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // The router gets the first chance to handle back as a /close route; only when
        // dispatchRoute returns false does the local logic run.
        final Route route = new Route("/close", new CallingContext(this));
        if (!RouterService.getInstance().dispatchRoute(route)) {
            // With exactly one entry left the activity finishes instead of popping it; with zero
            // or several entries the default back behaviour applies.
            if (getFragmentManager().getBackStackEntryCount() == 1) {
                finish();
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Registered before super.onCreate so the router already knows this activity during the
        // base class's own setup.
        RouterService.getInstance().registerActivity(this);
        super.onCreate(savedInstanceState);
        ApplicationUtil.applyLocale(this);

        Controller.getInstance().setRootActivity(this);

        // Get the route if a route URI is passed in
        Intent intent = getIntent();
        // The extra is read as a Uri parcelable; when it is absent, route stays null and getRoute
        // returns null.
        if (intent != null && intent.hasExtra("route_uri_key") && route == null) {

            final Uri uri = intent.getParcelableExtra("route_uri_key");
            route = new Route(uri, new CallingContext(this));
        }

        // Either view may be missing from a subclass layout; the toolbar helpers below check for
        // null before using them.
        appBarLayout = findViewById(R.id.appbar_layout);

        toolbar = findViewById(R.id.toolbar);
        getDelegate().setSupportActionBar(toolbar);

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // showTitle writes to the toolbar's own title view, and the action bar's built-in
            // title is left empty.
            actionBar.setTitle(null);
        }
    }

    @Override
    protected void onDestroy() {
        RouterService.getInstance().unregisterActivity(this);

        // Cleared only while this activity still holds the slot; a newer activity that set itself
        // as root in onStart keeps it.
        if (Controller.getInstance().getRootActivity() == this) {
            Controller.getInstance().setRootActivity(null);
        }

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resuming ends the saved-state window opened by onSaveInstanceState.
        stateSaved = false;

        // Any failure resolving or applying the configured colour is logged, and the current
        // status bar colour is kept.
        try {
            // set the status bar colour
            final Window window = getWindow();
            window.setStatusBarColor(ContextCompat.getColor(this, Config.getInstance().configurationStatusColour()));
        } catch (Exception e) {
            Logger.e(logTag, "wtf status bar", e);
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        stateSaved = true;
    }

    @Override
    protected void onStart() {
        super.onStart();

        final StringBuilder logBuilder = TextUtils2.newBuilderWithString("ON START SET ROOT ACTIVITY ");
        logBuilder.append(getClass().getSimpleName());
        Logger.v(logTag, logBuilder.toString());

        // Repeated on every start so the activity most recently brought forward holds the root
        // slot, for example after returning from another BaseActivity that had taken it.
        Controller.getInstance().setRootActivity(this);
    }

    @Nullable
    public Route getRoute() {
        return route;
    }

    @Nullable
    public Toolbar getToolbar() {
        return toolbar;
    }

    public void collapseAppBar() {
        if (toolbar != null && appBarLayout != null) {
            // Collapses with animation; does nothing unless both the toolbar and the app bar were
            // found.
            appBarLayout.setExpanded(false, true);
        }
    }

    /**
     * True once destroyed or after state is saved; callers can check it before fragment
     * transactions, which throw if committed normally after onSaveInstanceState.
     */
    public boolean isStateLost() {
        return isDestroyed() || stateSaved;
    }

    public void showTitle(@Nullable String title) {
        if (title == null) {
            // Null becomes empty so the title view is cleared rather than keeping the previous
            // text.
            title = "";
        }

        TextView titleText = null;
        if (toolbar != null) {
            titleText = toolbar.findViewById(R.id.title);
        }
        if (titleText != null) {
            titleText.setText(title);

            ViewUtil.setAccessibilityHeading(titleText);
        }
    }

    public void setAppBarElevated(boolean elevated) {
        if (appBarLayout != null) {
            final StateListAnimator stateListAnimator = new StateListAnimator();
            // An empty state set matches every state, so elevation is held at tab_elevation or 0
            // whatever the app bar's state, replacing its own state animator.
            stateListAnimator.addState(new int[] {},
                    ObjectAnimator.ofFloat(appBarLayout, "elevation",
                            elevated ? getResources().getDimensionPixelSize(R.dimen.tab_elevation) : 0));
            appBarLayout.setStateListAnimator(stateListAnimator);
        }
    }

    public void setBackVisible(boolean visible) {
        if (toolbar != null) {
            // The toolbar layout must contain a view with id back, just as setTitleVisible needs
            // one with id title.
            toolbar.findViewById(R.id.back).setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
}
