package com.veldevan.shop.ui.activity;

import android.app.FragmentManager;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.transition.Transition;
import android.transition.TransitionInflater;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;

import app.gateway.TextUtils2;

import com.google.android.material.navigation.NavigationView;
import com.veldevan.kernel.Logger;
import com.veldevan.shop.Controller;
import com.veldevan.shop.R;
import com.veldevan.shop.Route;
import com.veldevan.shop.RouterService;
import com.veldevan.shop.model.DataObjectStatus;
import com.veldevan.shop.model.IBackoutConfirmation;
import com.veldevan.shop.model.ModelContextStatus;
import com.veldevan.shop.model.ProfileInfo;
import com.veldevan.shop.model.Region;
import com.veldevan.shop.network.LoginStatus;
import com.veldevan.shop.service.DebugService;
import com.veldevan.shop.ui.fragment.BaseFragment;
import com.veldevan.shop.ui.fragment.CategoryFragment;
import com.veldevan.shop.ui.fragment.DynamicFragment;
import com.veldevan.shop.ui.fragment.HomeScreenFragment;
import com.veldevan.shop.ui.fragment.OrdersFragment;
import com.veldevan.shop.ui.fragment.ProfileFragment;
import com.veldevan.shop.ui.fragment.ProfilePaymentTypeFragment;
import com.veldevan.shop.ui.fragment.SelectAddressFragment;
import com.veldevan.shop.ui.fragment.StoresTabFragment;
import com.veldevan.shop.util.CallingContext;
import com.veldevan.shop.util.PriceFormatter;
import com.veldevan.shop.util.ViewUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Hosts the drawer navigation and the main fragment container. Login, model-context and
 * data-object listeners are added in onStart and removed in onStop, so drawer updates only arrive
 * while the activity is started.
 */
public class MainNavActivity extends BaseActivity  implements NavigationView.OnNavigationItemSelectedListener, LoginStatus.Listener, ModelContextStatus.ModelContextStatusListener, DataObjectStatus.DataObjectStatusListener {

    static final String TAG = MainNavActivity.class.getSimpleName();

    private FrameLayout loggedInFrame;
    private FrameLayout loggedOutFrame;

    /**
     * Loaded once per class. In updateNavHighlight, the medium face marks the selected nav item
     * and the regular face marks all others.
     */
    private static final Typeface regularTypeface = TextUtils2.loadTypeface("fonts/Calibre-Regular.otf");
    private static final Typeface mediumTypeface = TextUtils2.loadTypeface("fonts/Calibre-Medium.otf");

    /**
     * Keys are fragment simple class names. An item is highlighted only when the top back-stack
     * entry name, which showFragment sets from getPageName(), equals one of these keys.
     */
    private Map<String, LinearLayout> navItemViews = new HashMap<>();

    private TextView userNameView;

    private LinearLayout loggedInLayout;

    /**
     * Only nav_home yields a path, which is popped back to in the existing router stack. Every
     * other item builds a new Route. A view id not listed leaves both values null, so neither
     * handleRoute nor popToRoute is called.
     */
    private View.OnClickListener navClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            String pathRouteSelected = null;
            Route routeSelected = null;
            switch (view.getId()) {
                case R.id.nav_home:
                    pathRouteSelected = "/shop_home";
                    break;
                case R.id.nav_stores:
                    CallingContext storesContext = new CallingContext(MainNavActivity.this);
                    Route storesRoute = new Route("/stores", storesContext);
                    routeSelected = storesRoute;
                    break;
                case R.id.nav_profile:
                    CallingContext context = new CallingContext(MainNavActivity.this);
                    Route profileRoute = new Route("/profile", context);
                    routeSelected = profileRoute;
                    break;
                case R.id.nav_orders:
                    CallingContext ordersContext = new CallingContext(MainNavActivity.this);
                    Route ordersRoute = new Route("/orders", ordersContext);
                    routeSelected = ordersRoute;
                    break;
                case R.id.nav_payment_methods:
                    CallingContext paymentMethodsContext = new CallingContext(MainNavActivity.this);
                    Route paymentMethodsRoute = new Route("/payment_type_list", paymentMethodsContext);
                    routeSelected = paymentMethodsRoute;
                    break;
                case R.id.nav_addresses:

                    CallingContext addressesContext = new CallingContext(MainNavActivity.this);
                    Route addressesRoute = new Route("/address_list", addressesContext);
                    routeSelected = addressesRoute;
                    break;
                case R.id.nav_login:

                    CallingContext loginContext = new CallingContext(MainNavActivity.this);
                    Route loginRoute = new Route("/login", loginContext);
                    loginRoute.enableModal();
                    routeSelected = loginRoute;
                    break;
                case R.id.nav_create_account:

                    CallingContext createAccountContext = new CallingContext(MainNavActivity.this);
                    Route createAccountRoute = new Route("/create_account", createAccountContext);
                    createAccountRoute.enableModal();
                    routeSelected = createAccountRoute;
                    break;
                case R.id.nav_help:

                    // The "help" page goes to the dynamic page route, and DynamicFragment is
                    // mapped to navHelp in navItemViews for highlighting.
                    CallingContext dynamicPageContext = new CallingContext(MainNavActivity.this);
                    Route dynamicPageRoute = new Route("/dynamic_page", dynamicPageContext);
                    dynamicPageRoute.setPage("help");
                    dynamicPageRoute.enableModal();
                    routeSelected = dynamicPageRoute;
                    break;
                case R.id.nav_change_region:
                    CallingContext regionListContext = new CallingContext(MainNavActivity.this);
                    Route regionListRoute = new Route("/region_list", regionListContext);
                    regionListRoute.enableModal();
                    routeSelected = regionListRoute;
                    break;
                case R.id.nav_logout:
                    CallingContext logoutContext = new CallingContext(MainNavActivity.this);
                    Route logoutRoute = new Route("/logout", logoutContext);
                    routeSelected = logoutRoute;

                    break;
            }

            handleNavClick(pathRouteSelected, routeSelected);
        }

        // If the current fragment is an IBackoutConfirmation and shouldBackout() is true,
        // navigation is handed to the Runnable given to onBackout and this method returns.
        // Otherwise navigation happens below. An exception while inspecting the container is
        // logged, and navigation still proceeds. For example, an empty container makes getRoute()
        // fail on null, and a non-BaseFragment fails the cast.
        private void handleNavClick(String pathAction, Route routeAction) {
            // Disable the navigation for the same fragment
            try {
                BaseFragment baseFragment = (BaseFragment) getFragmentManager().findFragmentById(R.id.main_container);
                Route currentFragmentRoute = baseFragment.getRoute();

                if (routeAction == currentFragmentRoute) {
                    return;
                }

                if (baseFragment instanceof IBackoutConfirmation) {
                    IBackoutConfirmation backoutConfirmation = (IBackoutConfirmation) baseFragment;
                    if (backoutConfirmation.shouldBackout()) {
                        // Final copies so the anonymous Runnables can capture them.
                        final Route fRouteAction = routeAction;
                        final String fPathAction = pathAction;
                        // A path goes through navigateToPath. Otherwise the route, if any, goes to
                        // the Controller.
                        backoutConfirmation.onBackout(
                                pathAction != null ?
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                navigateToPath(MainNavActivity.this, fPathAction);
                                            }
                                        } :
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
                                                drawer.closeDrawer(Gravity.START);
                                                if (fRouteAction != null) {
                                                    Controller.getInstance().handleRoute(fRouteAction);
                                                }
                                            }
                                        });
                        return;

                    }
                } else {
                    if (pathAction != null) {
                        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
                        drawer.closeDrawer(Gravity.START);
                        RouterService.getInstance().popToRoute(pathAction);
                    }
                }

            } catch (Exception e) {
                // Only logged; control falls through to the navigation below.
                Logger.e(TAG, Logger.currentMethodName(), e);
            }

            DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
            drawer.closeDrawer(Gravity.START);

            if (routeAction != null) {
                Controller.getInstance().handleRoute(routeAction);
            } else if (pathAction != null) {
                RouterService.getInstance().popToRoute(pathAction);
            }
        }
    };

    /**
     * Static so the deferred backout Runnable can reuse it. Pops the router back to the given
     * path.
     */
    static void navigateToPath(@NonNull MainNavActivity mainNavActivity, @NonNull String fPathAction) {

        DrawerLayout drawer = (DrawerLayout) mainNavActivity.findViewById(R.id.drawer_layout);
        drawer.closeDrawer(Gravity.START);
        RouterService.getInstance().popToRoute(fPathAction);
    }

    /**
     * Read from the launch intent only when there is no saved state. On recreation it keeps its
     * default of false.
     */
    private boolean fromOnboarding;

    /**
     * Runs only while DebugService is enabled. Any failure, such as the fragment not being a
     * BaseFragment, is swallowed after a debug line.
     */
    private void logCurrentFragment() {
        if (DebugService.instance.isEnabled()) {
            try {
                BaseFragment fragment = (BaseFragment) getFragmentManager().findFragmentById(R.id.main_container);
                if (fragment != null) {
                    Route route = fragment.getRoute();
                    Logger.d(TAG, "Debug Log Current Fragment " + (route != null ? route.getPath() : "null route") + " " + fragment.getPageName() + " ");
                }
            } catch (Exception e) {
                Logger.d(TAG, "log stack trace");
            }
        }
    }

    public static final class BundleKeys {
    }

    DrawerLayout drawerLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate, so the main_nav views already exist when
        // BaseActivity's onCreate runs.
        setContentView(R.layout.main_nav);

        super.onCreate(savedInstanceState);

        // Get a handle to the drawer layout
        final DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

        // Associate the hamburger icon to open and close the drawer
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, this.getToolbar(), R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        // Use the explode transition when this activity enters
        Transition explodeTransition = TransitionInflater.from(this).inflateTransition(android.R.transition.explode);
        this.getWindow().setEnterTransition(explodeTransition);

        this.drawerLayout = drawer;

        // Close the drawer when user taps on the close button
        View closeDrawerButton = this.findViewById(R.id.btnDrawerClose);
        closeDrawerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                drawerLayout.closeDrawers();
            }
        });

        Intent intent = this.getIntent();
        // A recreated activity does not re-read FROM_ONBOARDING.
        if (savedInstanceState == null && intent != null) {
            fromOnboarding = intent.getBooleanExtra("FROM_ONBOARDING", false);
        }

        if (fromOnboarding) {
            // Only an activity launched from onboarding leaves with a fade.
            this.getWindow().setExitTransition(TransitionInflater.from(this).inflateTransition(android.R.transition.fade));
        }

        // Hide the keyboard when the drawer opens
        drawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(@NonNull View view, float v) {

            }

            @Override
            public void onDrawerOpened(@NonNull View view) {
                ViewUtil.hideKeyboard(drawerLayout);
            }

            @Override
            public void onDrawerClosed(@NonNull View view) {

            }

            @Override
            public void onDrawerStateChanged(int i) {

            }
        });

        this.userNameView = (TextView) findViewById(R.id.user_name);

        LinearLayout navHome = (LinearLayout) findViewById(R.id.nav_home);
        LinearLayout navStores = (LinearLayout) findViewById(R.id.nav_stores);
        LinearLayout navLogin = (LinearLayout) findViewById(R.id.nav_login);
        LinearLayout navCreateAccount = (LinearLayout) findViewById(R.id.nav_create_account);
        this.loggedInLayout = (LinearLayout) findViewById(R.id.logged_in_layout);

        LinearLayout navLogout = (LinearLayout) findViewById(R.id.nav_logout);
        LinearLayout navHelp = (LinearLayout) findViewById(R.id.nav_help);
        this.loggedInFrame = (FrameLayout) findViewById(R.id.logged_in_frame);
        LinearLayout navChangeCountry = (LinearLayout) findViewById(R.id.nav_change_region);
        TextView currentCountry = (TextView) findViewById(R.id.txtCurrentCountry);
        ImageView currentCountryFlag = (ImageView) findViewById(R.id.imgCurrentFlag);
        this.loggedOutFrame = (FrameLayout) findViewById(R.id.logged_out_frame);

        // Logged in user navigation
        LinearLayout navOrders = (LinearLayout) findViewById(R.id.nav_orders);
        LinearLayout navPaymentMethods = (LinearLayout) findViewById(R.id.nav_payment_methods);
        LinearLayout navAddresses = (LinearLayout) findViewById(R.id.nav_addresses);
        LinearLayout navProfile = (LinearLayout) findViewById(R.id.nav_profile);

        // Associate views with fragments
        this.navItemViews.put(HomeScreenFragment.class.getSimpleName(), navHome);
        this.navItemViews.put(StoresTabFragment.class.getSimpleName(), navStores);
        this.navItemViews.put(OrdersFragment.class.getSimpleName(), navOrders);
        this.navItemViews.put(ProfilePaymentTypeFragment.class.getSimpleName(), navPaymentMethods);
        this.navItemViews.put(SelectAddressFragment.class.getSimpleName(), navAddresses);
        this.navItemViews.put(ProfileFragment.class.getSimpleName(), navProfile);
        this.navItemViews.put(DynamicFragment.class.getSimpleName(), navHelp);

        // Attach click callbacks
        navProfile.setOnClickListener(this.navClickListener);
        navAddresses.setOnClickListener(this.navClickListener);
        navPaymentMethods.setOnClickListener(this.navClickListener);
        navOrders.setOnClickListener(this.navClickListener);
        navLogout.setOnClickListener(this.navClickListener);
        navOrders.setOnClickListener(this.navClickListener);
        navHome.setOnClickListener(this.navClickListener);
        navStores.setOnClickListener(this.navClickListener);
        navLogin.setOnClickListener(this.navClickListener);
        navCreateAccount.setOnClickListener(this.navClickListener);
        navHelp.setOnClickListener(this.navClickListener);
        navChangeCountry.setOnClickListener(this.navClickListener);

        // updateNavHighlight runs before the top entry lookup. When the stack has emptied, that
        // lookup uses index -1 and throws into the catch, but the highlight is already current.
        getFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                try {
                    updateNavHighlight();

                    String fragmentName = getFragmentManager().getBackStackEntryAt(getFragmentManager().getBackStackEntryCount() - 1).getName();
                    Logger.d(TAG, "Backstack entry is " + fragmentName);
                } catch (Exception e) {
                    Logger.e(TAG, Logger.currentMethodName(), e);
                }
            }
        });

        // Uses the first region marked current. If none is current, the flag and label keep their
        // layout defaults.
        for (Region.RegionInfo regionInfo : new Region(null).getRegionInfos()) {
            if (regionInfo.isCurrent()) {
                currentCountryFlag.setImageResource(regionInfo.getFlagResource());
                currentCountry.setText(regionInfo.getDisplayName());
                currentCountry.setContentDescription(PriceFormatter.formatPrice(currentCountry.getText().toString()));
                break;
            }
        }

        // Only an empty back stack loads home. After recreation, the restored stack is kept and
        // only the highlight is refreshed.
        if (getFragmentManager().getBackStackEntryCount() == 0) {
            // Load the home page initially
            Route homeRoute = new Route("/shop_home", new CallingContext(this));
            Controller.getInstance().handleRoute(homeRoute);
        } else {
            updateNavHighlight();
        }
    }

    /**
     * Highlights the nav item whose key equals the name of the top back-stack entry. Every null
     * along the lookup yields a null page name.
     */
    final void updateNavHighlight() {

        String pageName = null;
        if (getFragmentManager() != null && getFragmentManager().getBackStackEntryCount() > 0) {
            pageName = getFragmentManager() != null && getFragmentManager().getBackStackEntryAt(getFragmentManager().getBackStackEntryCount() - 1) != null &&
                    getFragmentManager().getBackStackEntryAt(getFragmentManager().getBackStackEntryCount() - 1).getName() != null ?
                    getFragmentManager().getBackStackEntryAt(getFragmentManager().getBackStackEntryCount() - 1).getName() : null;
        }

        // If there's failure determining the current fragment, fall back to the category fragment
        if (pageName == null) {
            // CategoryFragment is not a key in navItemViews, so this fallback leaves every item
            // unselected.
            pageName = CategoryFragment.class.getSimpleName();
        }

        // Update the selection highlight in the navigation
        for (String fragmentKey : this.navItemViews.keySet()) {
            boolean matchFound = fragmentKey.equals(pageName);
            View navItemView = this.navItemViews.get(fragmentKey);

            // Items missing either child view skip that part of the update.
            View selectionIndicatorView = navItemView.findViewById(R.id.selection_indicator_view);
            TextView itemLabel = (TextView) navItemView.findViewById(R.id.itemLabel);

            if (selectionIndicatorView != null) {
                // INVISIBLE rather than GONE keeps the indicator's space, so labels do not shift
                // when the selection moves.
                selectionIndicatorView.setVisibility(matchFound ? View.VISIBLE : View.INVISIBLE);
            }

            if (itemLabel != null) {
                itemLabel.setTypeface(matchFound ? mediumTypeface : regularTypeface);
            }
        }
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {

        // Drawer items are handled by the LinearLayout click listeners, not through NavigationView
        // menu selection.
        return false;
    }

    /**
     * Shows the first name, or the email when the first name is null or empty. The logged-out
     * state clears the name.
     */
    public void refreshLoginState() {
        if (LoginStatus.isLoggedIn()) {
            ProfileInfo profileInfo = new ProfileInfo(null).singleton();

            this.userNameView.setText(!TextUtils.isEmpty(profileInfo.getFirstName()) ? profileInfo.getFirstName() : profileInfo.getEmail());
            this.loggedInLayout.setVisibility(View.VISIBLE);
            this.loggedOutFrame.setVisibility(View.GONE);
            this.loggedInFrame.setVisibility(View.VISIBLE);
        } else {
            this.loggedInLayout.setVisibility(View.GONE);
            this.loggedOutFrame.setVisibility(View.VISIBLE);
            this.loggedInFrame.setVisibility(View.GONE);
            this.userNameView.setText(null);
        }
    }

    @Override
    public void onStatusChanged(@NonNull DataObjectStatus dataObjectStatus) {
        // Only ProfileInfo changes matter here, since they can change the displayed name.
        if (dataObjectStatus.getDataObject() instanceof ProfileInfo) {
            this.refreshLoginState();
        }
    }

    @Override
    public void onBackPressed() {
        // If the drawer is open, close it instead of going back.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START);
        } else {
            // When the fragment's requiresLogin() is true, the back press is consumed and the
            // activity stays.
            BaseFragment fragment = (BaseFragment) getFragmentManager().findFragmentById(R.id.main_container);
            if (fragment != null) {
                boolean handled = fragment.requiresLogin();

                logCurrentFragment();

                if (handled) {
                    return;
                }
            }

            super.onBackPressed();
        }
    }

    @Override
    public void onLoginStatusChanged(@NonNull LoginStatus loginStatus) {
        // Refresh the navigation items for the new login state
        this.refreshLoginState();
    }

    @Override
    public void onStatusChanged(@NonNull ModelContextStatus modelContextStatus) {
        // Only a logout context change refreshes the drawer. Other model-context statuses are
        // ignored.
        if (modelContextStatus.getStatus() == ModelContextStatus.StatusType.LOGOUT_MODEL_CONTEXT_CHANGE) {
            // Refresh the navigation items for the new login state
            this.refreshLoginState();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button toggles the drawer
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:

                if (this.drawerLayout.isDrawerOpen(Gravity.END)) {
                    this.drawerLayout.closeDrawers();
                } else {
                    this.drawerLayout.openDrawer(Gravity.START);
                }
                // Returning true keeps the superclass from also handling the home button.
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Listeners are removed in onStop, so login changes made while stopped are missed.
        // Refreshing here picks them up before listening resumes.
        this.refreshLoginState();
        ModelContextStatus.addListener(this);
        LoginStatus.addListener(this);
        DataObjectStatus.addListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        ModelContextStatus.removeListener(this);
        LoginStatus.removeListener(this);
        DataObjectStatus.removeListener(this);
    }

    @Override
    public void showFragment(@NonNull BaseFragment fragment) {
        // Skips the transaction once state is lost, because commit() after the state is saved
        // throws IllegalStateException.
        if (this.isStateLost()) {
            return;
        }

        Logger.d(TAG, "push fragment " + fragment.getRoute());

        this.setAppBarElevated(true);

        // The entry name and the tag are both getPageName(). updateNavHighlight matches on the
        // entry name, and back pops to the previous fragment.
        getFragmentManager()
                .beginTransaction()
                .addToBackStack(fragment.getPageName())
                .replace(R.id.main_container, fragment, fragment.getPageName())
                .commit();

        logCurrentFragment();
    }

    @Override
    public void openRoute(@NonNull Route route) {
        // Checkout gets its own activity, as from a modal (the PayPal browser returns to it); every
        // other route opened from here starts a new ModalActivity.
        Intent intent = "/checkout".equals(route.getPath()) ? CheckoutActivity.createIntent(route) : ModalActivity.createModalIntent(route);
        startActivity(intent);
    }
}
