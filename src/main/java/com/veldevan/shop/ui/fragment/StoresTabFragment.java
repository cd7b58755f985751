/*
 * Hosts the stores screen: a two-page pager holding the map and list fragments under a tab strip,
 * plus a banner shown while location permission is missing. The pager adapter keeps references to
 * the page fragments. refreshFragments reloads whichever of them exist when a forced database
 * update finishes, the location changes or the permission is granted. onResume requests the
 * permission only while a flag is unset; the flag is saved across recreation and cleared when the
 * banner opens the app settings. Database-status and location listeners are registered in onStart
 * and removed in onStop.
 */
package com.veldevan.shop.ui.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.legacy.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.gateway.TextUtils2;

import com.google.android.material.tabs.TabLayout;
import com.veldevan.shop.R;
import com.veldevan.shop.Route;
import com.veldevan.shop.RouterService;
import com.veldevan.shop.model.DBStatus;
import com.veldevan.shop.service.LocationService;
import com.veldevan.shop.ui.activity.BaseActivity;
import com.veldevan.shop.util.CallingContext;

public class StoresTabFragment extends BaseFragment implements DBStatus.DBStatusListener, LocationService.LocationServiceListener {

    private static final String tag = StoresTabFragment.class.getSimpleName();
    /**
     * Loaded once per class; the medium face marks the selected tab and the regular face the
     * others.
     */
    private static final Typeface regularTypeface = TextUtils2.loadTypeface("fonts/Calibre-Regular.otf");
    private static final Typeface mediumTypeface = TextUtils2.loadTypeface("fonts/Calibre-Medium.otf");
    private StorePagerAdapter pagerAdapter;
    private View permissionView;
    /**
     * Stops onResume from requesting permission on every resume; it is restored in onCreate and
     * saved in onSaveInstanceState.
     */
    private boolean permissionRequested = false;

    /**
     * Adapter to implement the two modes for the fragment.
     */
    private class StorePagerAdapter extends FragmentPagerAdapter {

        /**
         * Null until the pager instantiates the page; position 0 is the map and any other position
         * is the list.
         */
        private StoresListFragment listFragment;
        private StoresMapFragment mapFragment;

        StorePagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Position 0 gets the map title and every other position the list title, matching
            // getItem.
            int stringRes = (position == 0) ? R.string.stores_map_tab_name : R.string.stores_list_tab_name;
            return getResources().getString(stringRes);
        }

        @Override
        public Fragment getItem(int position) {
            if (position == 0) {
                if (mapFragment == null) {
                    mapFragment = new StoresMapFragment();
                }
                return mapFragment;
            } else {
                if (listFragment == null) {
                    listFragment = new StoresListFragment();
                }
                return listFragment;
            }
        }

        /**
         * The base adapter may return a fragment the fragment manager already holds, for example
         * after recreation, instead of calling getItem, so the fields are updated from whatever it
         * returns.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            if (position == 0) {
                mapFragment = (StoresMapFragment) fragment;
            } else {
                listFragment = (StoresListFragment) fragment;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return 2;
        }
    }

    /**
     * Only pages the pager has already instantiated are reloaded.
     */
    private void refreshFragments() {
        if (pagerAdapter.mapFragment != null) {
            pagerAdapter.mapFragment.loadStores();
        }
        if (pagerAdapter.listFragment != null) {
            pagerAdapter.listFragment.loadStores();
        }
    }

    @Override
    public void onStatusChanged(@NonNull DBStatus newStatus) {
        // Only forced updates that have finished trigger a reload; all other status changes are
        // ignored.
        if (newStatus.statusType == DBStatus.StatusType.UPDATE_FINISHED && newStatus.forced){
            refreshFragments();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null){
            permissionRequested = savedInstanceState.getBoolean("requested_location_permission_key");
        }

        // The host activity is cast without a check, so it must be a BaseActivity here; the up
        // arrow is hidden.
        BaseActivity activity = (BaseActivity)getActivity();
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(false);
        }
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.menu_root, menu);
        super.onCreateOptionsMenu(menu, inflater);

        // The search item opens product search as a modal with the stores section first, and
        // returning true consumes the click.
        MenuItem menuItem = menu.findItem(R.id.search_mi);
        menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(@NonNull MenuItem item) {
                Route route = new Route("/product_search", new CallingContext(StoresTabFragment.this));
                route.setSearchSectionOrder(SearchFragment.SectionOrder.STORES_FIRST.getValue());
                route.enableModal();
                RouterService.getInstance().dispatchRoute(route);
                return true;
            }
        });
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater layoutInflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View rootView = layoutInflater.inflate(R.layout.fragment_stores_tab, container, false);

        permissionView = rootView.findViewById(R.id.permission_layout);
        permissionView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(@NonNull View v) {
                // Opens this package's app details in system settings so the user can grant
                // location there.
                startActivity(new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:com.veldevan.shop")));
                // Prepare flag for being subsequently shown.
                permissionRequested = false;
            }
        });

        // The underline flag is OR-ed into the existing paint flags so the other flags are kept.
        TextView btn = (TextView) rootView.findViewById(R.id.permission_button);
        // Add underline to text.
        btn.setPaintFlags(btn.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        final TabLayout tabLayout = (TabLayout) rootView.findViewById(R.id.tab_layout);
        final ViewPager viewPager = (ViewPager) rootView.findViewById(R.id.view_pager);

        FragmentManager fragmentManager = this.getChildFragmentManager();
        this.pagerAdapter = new StorePagerAdapter(fragmentManager);
        // setupWithViewPager rebuilds the tabs from the adapter titles, so the custom tab views
        // must be set after it.
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Tabs without a custom view are skipped; the selected tab's text is bolded and
                // its label is tracked as a tap.
                TextView textView = (TextView) tab.getCustomView();
                if (textView != null) {
                    textView.setTypeface(mediumTypeface);
                    trackTap(textView.getText().toString());
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                TextView textView = (TextView) tab.getCustomView();
                if (textView != null) {
                    textView.setTypeface(regularTypeface);
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        LayoutInflater inflater = LayoutInflater.from(getContext());
        // The tab selected when this loop runs does not receive onTabSelected with a custom view,
        // so its medium typeface is applied here directly.
        for (int i = 0; i < tabLayout.getTabCount(); i ++) {
            TextView tabText =  (TextView) inflater.inflate(R.layout.view_product_collection_tab_item, container, false);
            tabText.setText(pagerAdapter.getPageTitle(i));

            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if (tab != null) {
                tab.setCustomView(tabText);
                if (tab.isSelected()) {
                    TextView textView = (TextView) tab.getCustomView();
                    if (textView != null) {
                        textView.setTypeface(mediumTypeface);
                    }
                }
            }
        }

        // Guards the activity cast and action-bar access so they run only while the fragment is
        // attached.
        if (isAdded()) {
            BaseActivity activity = (BaseActivity)getActivity();
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(false);
            }
        }

        return rootView;
    }

    @NonNull
    @Override
    public String getPageName() {
        return tag;
    }

    @Override
    public void onLocationChanged(@NonNull Location location) {
        refreshFragments();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Each grant result updates the banner in turn, so the last one decides its final
        // visibility: with coarse granted and fine denied, updates start and the fragments reload,
        // but the banner ends up visible.
        for(int i : grantResults) {
            if (i == PackageManager.PERMISSION_GRANTED) {
                permissionView.setVisibility(View.GONE);
                LocationService.getInstance().requestLocationUpdates();
                refreshFragments();
            } else {
                permissionView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Ask for permissions if we don't have them yet.
        if (!LocationService.getInstance().hasLocationPermission()) {
            permissionView.setVisibility(View.VISIBLE);
            if (!permissionRequested){
                permissionRequested = true;
                requestPermissions(new String[] {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, 1);
            }
        }else{
            permissionView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Persists the flag so a recreated fragment does not request the permission again.
        savedInstanceState.putBoolean("requested_location_permission_key", permissionRequested);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // These registrations are paired with the removals in onStop, so callbacks arrive only
        // while the fragment is started.
        DBStatus.addListener(this);
        LocationService.addListener(this);
        showMessageResource(R.string.stores_title);

        Activity activity = getActivity();
        if (activity instanceof BaseActivity) {
            BaseActivity baseActivity = ((BaseActivity) activity);
            baseActivity.setAppBarElevated(false);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        DBStatus.removeListener(this);
        LocationService.removeListener(this);
    }
}
