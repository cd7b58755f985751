/*
 * Shows stores as markers in a child map fragment and positions the camera around the user's last
 * known location. onCreateView attaches the map fragment and calls loadStores. loadStores queries
 * every store sorted by distance, waits for the map asynchronously, then passes the list to
 * showStores. showStores adds a marker for each store that has a location and records it in
 * markerStores, so marker and info-window clicks can find their store. The mapLoaded flag decides
 * whether the camera update runs at once or waits until the map reports it has finished loading.
 */
package com.veldevan.shop.ui.fragment;

import android.location.Location;
import android.os.Bundle;
import android.util.ArrayMap;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.veldevan.kernel.CollectionUtil;
import com.veldevan.shop.R;
import com.veldevan.shop.Route;
import com.veldevan.shop.RouterService;
import com.veldevan.shop.model.DataObjectSort;
import com.veldevan.shop.model.Store;
import com.veldevan.shop.service.LocationService;
import com.veldevan.shop.util.CallingContext;

import java.util.List;
import java.util.Map;

public class StoresMapFragment extends BaseFragment implements ActivityCompat.OnRequestPermissionsResultCallback {

    private static final String tag = StoresMapFragment.class.getSimpleName();

    /**
     * Reused from the child fragment manager by tag when it already exists, so a recreated view
     * does not create a second map fragment.
     */
    private MapFragment mapFragment;
    /**
     * Null until onMapReady runs; showStores and the click listeners rely on it being set.
     */
    GoogleMap map;
    /**
     * Set to true only by a loaded callback; showStores reads it to choose between moving the
     * camera now or deferring the move.
     */
    boolean mapLoaded;
    /**
     * Maps each marker added in showStores back to its store; both the marker click listener and
     * the info-window listener look stores up here.
     */
    Map<Marker, Store> markerStores = new ArrayMap<>();

    /**
     * Builds bounds from the single clicked store position and animates to them; with p at 0 the
     * padding w * p / 100 is 0 pixels.
     */
    private final GoogleMap.OnMarkerClickListener markerClickListener = new GoogleMap.OnMarkerClickListener() {
        public boolean onMarkerClick(@NonNull Marker marker) {
            Store store = markerStores.get(marker);
            Location location = store.getLocation();

            if (location != null) {
                double latitude = location.getLatitude();
                double longitude = location.getLongitude();

                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                builder.include(new LatLng(latitude, longitude));
                LatLngBounds bounds = builder.build();

                DisplayMetrics metrics = getResources().getDisplayMetrics();
                int w = metrics.widthPixels;
                int h = metrics.heightPixels;
                int p = 0;

                map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, w, h, w * p / 100));
            }

            // false indicates that we just handle the click but don't consume it
            // (still want the default behavior, which is show an info window and
            // move the map)
            return false;
        }
    };

    /**
     * The query runs before the map is ready, and the callback captures that list for showStores;
     * if mapFragment is null nothing is shown.
     */
    public void loadStores() {
        Store storeSentinel = new Store(null);
        List stores = storeSentinel.queryList(null, new DataObjectSort(DataObjectSort.SortName.Distance, DataObjectSort.SortDirection.ASCENDING));
        if (mapFragment != null) {
            mapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(@NonNull GoogleMap googleMap) {
                    map = googleMap;
                    // Installed first so mapLoaded still becomes true on its own; showStores
                    // replaces this callback when the map is not loaded yet.
                    map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                        @Override
                        public void onMapLoaded() {
                            mapLoaded = true;
                        }
                    });
                    map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                                                         @Override
                                                         public void onInfoWindowClick(Marker marker) {
                                                             // Go to store page.
                                                             Store store = markerStores.get(marker);
                                                             // Opens the store page by the store's uid; the
                                                             // clicked marker must have an entry in markerStores.
                                                             Route route = new Route("/store", new CallingContext(StoresMapFragment.this));
                                                             route.setStore(store.getUid());
                                                             RouterService.getInstance().dispatchRoute(route);
                                                         }
                                                     }
                    );
                    showStores(stores);
                }
            });
        }
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater layoutInflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View root = layoutInflater.inflate(R.layout.fragment_stores_map, container, false);
        // Assigns and tests in one step: a fragment already registered under the tag is reused,
        // otherwise a new one is created.
        if ((mapFragment = (MapFragment) getChildFragmentManager().findFragmentByTag("STORE_MAP_FRAGMENT_TAG")) == null) {
            mapFragment = new MapFragment();
        }

        // Commits even after the host state has been saved, accepting that this transaction may be
        // lost rather than throwing.
        getChildFragmentManager().beginTransaction().replace(R.id.container, mapFragment, "STORE_MAP_FRAGMENT_TAG").commitAllowingStateLoss();

        // Reset before loading so a fresh view defers its camera move to the loaded callback.
        mapLoaded = false;
        loadStores();

        return root;
    }

    @NonNull
    @Override
    public String getPageName() {
        return tag;
    }

    void showStores(List stores) {
        Location currentLocation = null;
        // Raw list, so each element is cast; stores without a location get no marker.
        for (Object obj : stores) {
            Store store = (Store) obj;
            Location location = store.getLocation();
            if (location != null) {
                double latitude = location.getLatitude();
                double longitude = location.getLongitude();

                Marker marker = map.addMarker(new MarkerOptions()
                        .position(new LatLng(latitude, longitude))
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_pin))
                        .flat(true)
                        .title(store.getStoreName())
                        .snippet(store.getAddressLine1())
                );

                markerStores.put(marker, store);
                // Installed inside the loop, so marker clicks are only handled once at least one
                // store has a location.
                map.setOnMarkerClickListener(markerClickListener);

            }
        }


        // The my-location layer is enabled only with location permission; without it, the
        // my-location button is turned off instead.
        if (LocationService.getInstance().hasLocationPermission()) {
            map.setMyLocationEnabled(true);
        } else{
            map.getUiSettings().setMyLocationButtonEnabled(false);
        }
        map.getUiSettings().setMapToolbarEnabled(false);

        currentLocation = LocationService.getInstance().getLastLocation();

        // First element of the distance-sorted list, used as the nearest store; the null check
        // covers an empty list.
        Store firstStore = (Store) CollectionUtil.first(stores);
        Location nearestStoreLocation = null;
        if (firstStore != null){
            nearestStoreLocation = firstStore.getLocation();
        }
        // Begin - Calculate the zoom level to fit in demanded radius
        final float defaultRadius = 2000;
        float minRadiusToFitPoints = defaultRadius;

        // distanceTo gives metres; when the nearest store is farther than 2000 m the radius grows
        // to 1.2 times the distance, e.g. 5000 m becomes 6000 m, leaving a margin around the
        // store.
        if (nearestStoreLocation != null && currentLocation != null) {
            float distance = nearestStoreLocation.distanceTo(currentLocation);
            if (distance >= 0 && distance > defaultRadius) {
                minRadiusToFitPoints = distance*1.2f;
            }
        }

        CameraUpdate cu = null;
        if (currentLocation != null) {
            float minRadius = 500;

            float radius = minRadiusToFitPoints;
            // Each doubling of the radius lowers the zoom by one from 16 at 500 m: 2000 m gives
            // scale 4, log2 2 and zoom 14; 6000 m gives scale 12, about 3.58, so 12.42, truncated
            // to zoom 12.
            float scale = radius / minRadius;

            double log2 = Math.log(scale) / Math.log(2);
            log2 = 16 - log2;

            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()))
                    .zoom((int)log2)
                    .build();

            cu = CameraUpdateFactory.newCameraPosition(cameraPosition);
        }else{
            // Without a current location, the camera fits this fixed bounding box with no padding.
            LatLng northeast =  new LatLng(48.85, -55.9);
            LatLng southwest =  new LatLng(28.7, -127.5);
            LatLngBounds NAbounds = new LatLngBounds(southwest, northeast);
            cu = CameraUpdateFactory.newLatLngBounds(NAbounds, 0);
        }


        // Moves immediately once the map has loaded; otherwise the loaded callback performs the
        // move.
        if (cu != null) {
            if (mapLoaded) {
                map.moveCamera(cu);
            } else {
                map.setOnMapLoadedCallback(getGoogleMapLoadedCallback(cu));
            }
        }
    }

    /**
     * Returns a callback that marks the map loaded and then applies the captured camera update.
     */
    @NonNull
    private GoogleMap.OnMapLoadedCallback getGoogleMapLoadedCallback(final CameraUpdate finalCu) {
        return new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                mapLoaded = true;
                map.moveCamera(finalCu);
            }
        };
    }


}
