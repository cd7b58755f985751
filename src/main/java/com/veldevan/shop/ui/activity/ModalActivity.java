/*
 * Shows one route as a standalone screen in its own activity. createModalIntent stores the route
 * as a URI extra. onCreate resolves the route's handler through RouterService and, when it is a
 * FragmentRouteHandler, pushes the fragment it creates. Routes opened from a modal start
 * CheckoutActivity for the checkout path and another ModalActivity otherwise.
 */
package com.veldevan.shop.ui.activity;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;

import app.gateway.TextUtils2;

import com.veldevan.kernel.Logger;
import com.veldevan.shop.Controller;
import com.veldevan.shop.FragmentRouteHandler;
import com.veldevan.shop.R;
import com.veldevan.shop.Route;
import com.veldevan.shop.RouteHandler;
import com.veldevan.shop.RouterService;
import com.veldevan.shop.ui.fragment.BaseFragment;

/**
 * Specialized implementation of the Activity class suitably used to display The fragment items as Modals.
 */
public class ModalActivity extends BaseActivity {

    private static final String TAG = ModalActivity.class.getSimpleName();

    @NonNull
    public static Intent createModalIntent(@NonNull Route route) {
        // Built on the Controller context rather than an activity, so NEW_TASK is set; starting an
        // activity from a non-activity context requires that flag.
        Intent modalIntent = new Intent(Controller.getInstance(), ModalActivity.class);
        modalIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        modalIntent.putExtra("route_uri_key", route.toUri());

        return modalIntent;
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getFragmentManager().findFragmentById(R.id.main_container);
        // A BaseFragment whose requiresLogin() returns true consumes the back press. Any other
        // fragment, or an empty container, falls through to the default.
        if (fragment instanceof BaseFragment && ((BaseFragment) fragment).requiresLogin()) {
            return;
        }

        super.onBackPressed();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        setContentView(R.layout.activity_modal);

        super.onCreate(savedInstanceState);

        Route route = getRoute();
        // An existing fragment means the container was restored on recreation, so no second
        // fragment is created. With no route, or a handler that is not a FragmentRouteHandler, the
        // container stays empty.
        if (getFragmentManager().findFragmentById(R.id.main_container) == null && route != null) {
            RouterService routerService = RouterService.getInstance();

            RouteHandler routeHandler = routerService.resolveHandler(route);

            BaseFragment fragment = null;
            if (routeHandler instanceof FragmentRouteHandler) {
                fragment = ((FragmentRouteHandler) routeHandler).createFragment(route);
            }
            if (fragment != null) {
                this.showFragment(fragment);
            }
        }

        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            // The up button is shown as a close icon.
            actionBar.setHomeAsUpIndicator(R.drawable.ic_close_black_24dp);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public void showFragment(@NonNull BaseFragment fragment) {
        // Once state is lost the fragment is dropped with only a verbose log, since a commit would
        // throw.
        if (this.isStateLost()) {
            Logger.v(TAG, TextUtils2.newBuilderWithString("Modal activity is destroyed ")
                    .append(this.getClass().getSimpleName())
                    .toString());
            return;
        }

        getFragmentManager().beginTransaction()
                .addToBackStack(fragment.getPageName())
                .replace(R.id.main_container, fragment, fragment.getPageName())
                .commit();
    }

    @Override
    public void openRoute(@NonNull Route route) {
        if ("/checkout".equals(route.getPath())) {
            Intent intent = CheckoutActivity.createIntent(route);
            startActivity(intent);
        } else {
            Intent modalIntent = ModalActivity.createModalIntent(route);
            startActivity(modalIntent);
        }
    }
}
