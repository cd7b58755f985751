/*
 * Shows the detail page for one store, which is looked up by the store id carried in the
 * fragment's route. onCreateView attaches a child map fragment and inflates the layout.
 * onViewCreated resolves the store, finds the views, wires the call and navigation buttons and
 * binds once. onModelUpdated binds again on each model change, and runAction looks the store up
 * again before running its action. bindStore reads the store field and the view fields assigned in
 * onViewCreated, so it depends on that setup having run.
 */
package com.veldevan.shop.ui.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.gateway.TextUtils2;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.veldevan.kernel.CollectionUtil;
import com.veldevan.shop.Controller;
import com.veldevan.shop.R;
import com.veldevan.shop.Route;
import com.veldevan.shop.model.DataObjectKt;
import com.veldevan.shop.model.Store;
import com.veldevan.shop.model.StoreImage;
import com.veldevan.shop.model.TimetableDay;
import com.veldevan.shop.model.TimetableWeek;
import com.veldevan.shop.service.PhoneService;
import com.veldevan.shop.util.CLLocation;
import com.veldevan.shop.util.CallingContext;
import com.veldevan.shop.util.MapUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class StoreFragment extends BaseFragment {
    private static final String TAG29 = StoreFragment.class.getSimpleName();

    private View mapContainer;
    private View imageFrame;
    private ImageView imageView;
    private View placeholderView;

    private TextView addressText;
    private TextView nameText;
    private ViewGroup timetableContainer;
    private View callButton;


    private Store store;

    private MapFragment mapFragment;
    private GoogleMap googleMap;

    /**
     * Fills every section from the current store and returns at once when there is none. A store
     * with a location gets a non-interactive map preview; a store without one gets its first
     * image, or no media frame at all.
     */
    private void bindStore() {
        if (store == null)
            return;

        Location location = store.getLocation();
        if (location != null) {
            if (mapFragment != null) {
                // The map arrives asynchronously, so this callback may run after the store field
                // has changed; the click listener below therefore reads the store again at click
                // time.
                mapFragment.getMapAsync(e -> {
                    googleMap = e;

                    UiSettings settings = googleMap.getUiSettings();
                    settings.setMyLocationButtonEnabled(false);
                    settings.setMapToolbarEnabled(false);
                    settings.setScrollGesturesEnabled(false);
                    settings.setZoomGesturesEnabled(false);
                    settings.setZoomControlsEnabled(false);

                    double latitude = location.getLatitude();
                    double longitude = location.getLongitude();

                    // Zoom 17 centres on the store. With scroll and zoom gestures off, the map is
                    // only a preview, and a tap hands the same location and zoom to
                    // MapUtil.openMapAt.
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 17));
                    googleMap.setOnMapClickListener(t -> {
                        Context context = getContext();

                        if (store == null || context == null) {
                            return;
                        }

                        CLLocation location2 = store.getLocation();
                        if (location2 != null) {
                            MapUtil.openMapAt(location2, context, 17);
                        }
                    });
                    googleMap.addMarker(new MarkerOptions()
                            .position(new LatLng(latitude, longitude))
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.app_lulu_map_marker_thin))
                            .flat(true));
                });
            }

            // The map takes the media slot, so the image frame is hidden.
            imageFrame.setVisibility(View.GONE);

        } else {
            mapContainer.setVisibility(View.GONE);

            StoreImage image2 = CollectionUtil.first(store.getImages());
            String url = image2 != null ? image2.resolveUrl() : null;
            if(!TextUtils.isEmpty(url)) {
                // Setting the minimum height to the width reserves a square frame while the image
                // loads; before the first layout pass getWidth returns 0, so nothing is reserved
                // then.
                final int width = imageFrame.getWidth();
                imageFrame.setMinimumHeight(width);
                // The placeholder starts visible with its progress bar hidden; imageLoadListener
                // hides the placeholder on success or shows the progress bar on failure.
                placeholderView.setVisibility(View.VISIBLE);
                View progressBar = placeholderView.findViewById(R.id.progress);
                progressBar.setVisibility(View.GONE);
                imageFrame.invalidate();
                Glide.with(getActivity()).load(url).listener(imageLoadListener).into(imageView);
            } else {
                imageFrame.setVisibility(View.GONE);
            }
        }

        boolean enabled = PhoneService.hasTelephony() && !TextUtils.isEmpty(store.getAddressLine3());
        callButton.setEnabled(enabled);

        // Builds "name - distance", adding the separator only when a name is already present; for
        // example "Central" and "1.2 km" give "Central - 1.2 km", and a null name gives just "1.2
        // km".
        String title = "";
        String text = store.getStoreName();
        if(text != null) {
            title = TextUtils2.concatTwoStrings(title, text);
        }
        text = store.getFormattedDistance();
        if(text!=null) {
            if(title.length() > 0) title = TextUtils2.concatTwoStrings(title, " - ");
            title = TextUtils2.concatTwoStrings(title, text);
        }
        nameText.setText(title);

        addressText.setText(store.getFormattedAddress());

        // Clearing first keeps repeated binds from stacking duplicate rows.
        timetableContainer.removeAllViews();

        Resources resources = getResources();
        TimetableWeek timetable = store.getTimetable();
        List<List<TimetableDay>> groupsOfHours = timetable != null ? timetable.groupByHours() : new ArrayList<>();
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so todayIndex runs from 0 to 6 and
        // is compared with the running day index of the groups.
        int todayIndex = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
        LayoutInflater inflater = LayoutInflater.from(getContext());

        // each group spans consecutive days; startDay is the index of its first day
        for(int startDay = 0, g = 0, groupsOfHoursSize = groupsOfHours.size(); g < groupsOfHoursSize; g++) {
            List<TimetableDay> group = groupsOfHours.get(g);

            TimetableDay firstDay = CollectionUtil.first(group);

            //noinspection ConstantConditions
            View itemView;
            // A group covers indices startDay to startDay + size - 1; with startDay 1 and size 5
            // it spans 1 to 5, so a todayIndex of 3 selects the highlighted day layout.
            if((startDay <= todayIndex && todayIndex <= group.size() + startDay - 1))
                itemView = inflater.inflate(R.layout.item_store_timetable_day, timetableContainer, false);
            else
                itemView = inflater.inflate(R.layout.item_store_timetable, timetableContainer, false);

            TextView daysText = itemView.findViewById(R.id.days);
            TextView timeText = itemView.findViewById(R.id.time);

            // A single-day group shows one day name; a longer one shows its first and last, the
            // last at startDay + size - 1 (1 + 5 - 1 = 5 in the example above).
            if(group.size() == 1) {
                daysText.setText(String.format(Locale.getDefault(), resources.getString(R.string.store_day_pattern),
                        resources.getString(TimetableWeek.Companion.getDayNameIds()[startDay])));
            } else {
                daysText.setText(String.format(Locale.getDefault(), resources.getString(R.string.store_days_pattern),
                        resources.getString(TimetableWeek.Companion.getDayNameIds()[startDay]),
                        resources.getString(TimetableWeek.Companion.getDayNameIds()[group.size() + startDay - 1])));
            }

            // Hours come from the group's first day only; a null or "?" opening time is shown as
            // closed.
            String startTime = firstDay != null ? firstDay.getOpenTime() : null;
            if(startTime != null && !"?".equals(startTime)) {
                String endTime = firstDay.getCloseTime();
                timeText.setText(String.format(Locale.getDefault(), resources.getString(R.string.store_hours_pattern),
                        startTime, endTime));
            } else {
                timeText.setText(R.string.store_closed);
            }

            timetableContainer.addView(itemView);

            // Advancing by the group size makes the next group start on the day after this one
            // ends.
            startDay += group.size();
        }
    }

    @Override
    public void runAction(@NonNull Runnable action) {
        // A new Store prototype acts only as the lookup key type for findByUid. Without a store id
        // the field keeps its previous value before the action runs.
        String storeId = getRoute() != null ? getRoute().getStore() : null;
        if(storeId != null) {
            Store prototype = new Store(null);
            store = DataObjectKt.findByUid(prototype, storeId);
        }

        action.run();
    }

    //**** Create Data Content ****//

    @Override
    protected void onModelUpdated(boolean isComplete) {
        // Binds again on every update, whether or not isComplete is set.
        bindStore();
    }

    /**
     * Drives the placeholder for the fallback store image. Both callbacks return false, so Glide
     * still carries out its default handling of the result on the target.
     */
    RequestListener<Drawable> imageLoadListener = new RequestListener() {

        @Override
        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target target, boolean isFirstResource) {
            // On failure the placeholder stays visible and its progress bar is shown.
            View progressBar = placeholderView.findViewById(R.id.progress);
            progressBar.setVisibility(View.VISIBLE);
            return false;
        }

        @Override
        public boolean onResourceReady(Object resourceObject, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
            Drawable resource = (Drawable) resourceObject;
            return hidePlaceholder();
        }

        public boolean hidePlaceholder() {
            placeholderView.setVisibility(View.GONE);
            return false;
        }
    };


    //**** LifeCycle ****//

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reusing a map fragment found by its tag, for example after recreation, stops replace
        // from adding a second instance. commitAllowingStateLoss lets the transaction go through
        // even after state has been saved.
        mapFragment = (MapFragment) getChildFragmentManager().findFragmentByTag("STORE_MAP_FRAGMENT_TAG");
        if(mapFragment == null)
            mapFragment = new MapFragment();

        getChildFragmentManager().beginTransaction().replace(R.id.mapFrame, mapFragment,
                "STORE_MAP_FRAGMENT_TAG").commitAllowingStateLoss();

        return inflater.inflate(R.layout.fragment_app_store, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Shows the store name whenever the fragment starts, provided a store was resolved.
        if(store != null)
            showMessage(store.getStoreName());
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Route route = getRoute();
        // With no route the store stays null, and bindStore then leaves the views untouched.
        store = route != null ? DataObjectKt.findByUid(new Store(null), route.getStore()) : null;

        mapContainer = view.findViewById(R.id.mapFrame);
        imageView = view.findViewById(R.id.image);
        imageFrame = view.findViewById(R.id.imageFrame);
        placeholderView = view.findViewById(R.id.placeholder);
        addressText = view.findViewById(R.id.address);
        nameText = view.findViewById(R.id.name);
        timetableContainer = view.findViewById(R.id.timetableContainer);
        View mapView = view.findViewById(R.id.openMap);
        callButton = view.findViewById(R.id.call);

        callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(store != null) {
                    // The phone call goes through the central Controller as a "/call_phone" route
                    // whose calling context is this fragment; with no store a tap does nothing.
                    Route route = new Route("/call_phone", new CallingContext(StoreFragment.this));
                    route.setPhoneNumber(store.getAddressLine3()); // holds the store's phone number
                    Controller.getInstance().handleRoute(route);
                }
            }
        });

        // openMap
        mapView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens turn-by-turn navigation to the store's location, which is different from
                // the map tap, and does nothing without a store, context or location.
                Context context = getContext();

                if(store == null || context == null) {
                    return;
                }

                CLLocation location = store.getLocation();
                if(location != null)
                    MapUtil.openNavigation(location, context);
            }
        });

        // The first bind happens only after every view field has been assigned.
        bindStore();
    }


    @NonNull
    @Override
    public String getPageName() {
        // The page name is the class's simple name.
        return TAG29;
    }
}
