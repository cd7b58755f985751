package com.veldevan.shop.service;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.veldevan.kernel.Logger;
import com.veldevan.kernel.Notifier;
import com.veldevan.shop.Controller;
import com.veldevan.shop.model.DataObject;
import com.veldevan.shop.model.Prefs;

/**
 * The LocationService class manages location updates from the platform LocationManager.
 * <br>
 * Call requestLocationUpdates() to begin getting updates.  any of the registered LocationServiceListeners with be updated.
 * <br>
 * LocationService is designed to manage a single location listener.  All the listeners registered in the Notifier are all updated at once, and all set to the same location.
 */
public class LocationService implements IService {

	/**
	 * Set by createInstance; null until then.
	 */
	private static LocationService instance;


	/**
	 * Listener interface to be implemented by any object that will recieve a new location from the LocationService
	 */
	public interface LocationServiceListener {

		void onLocationChanged(@NonNull Location location);
	}

	/**
	 * Static, so registrations survive createInstance replacing the instance, and every listener
	 * gets the same fix.
	 */
	private static final Notifier<LocationServiceListener> listeners = new Notifier<>();

	// Singleton instantiation handler
	@NonNull
	public static LocationService getInstance() {
		LocationService service = instance;
		if (service == null) {
			Logger.e("LocationService", "Tried to getInstance() prior to initiate");
			service = new LocationService();
		}
		return service;
	}

	private boolean hasPermission(@NonNull final String permission) {
		return ContextCompat.checkSelfPermission(Controller.getInstance(), permission) == PackageManager.PERMISSION_GRANTED;
	}

	@NonNull
	static LocationService createInstance() {
		instance = new LocationService();
		return instance;
	}

	public static void addListener(@NonNull LocationServiceListener listener) {
		listeners.register(listener);
	}

	public static void removeListener(@NonNull LocationServiceListener listener) {
		listeners.unregister(listener);
	}

	/**
	 * Debug shift added to real fixes. Both values stay set until resetOffsets, so the first fix
	 * decides the shift.
	 */
	private double latitudeOffset;
	private double longitudeOffset;

	/**
	 * Call after changing the debug coordinates; otherwise the shift taken from the first fix
	 * keeps being used.
	 */
	public void resetOffsets() {
		latitudeOffset = 0;
		longitudeOffset = 0;
	}

	///
	/// Returns the last known location from the network provider, or GPS if none,
	/// shifted to the debug override coordinates when debugging is enabled
	///
	@Nullable
	public Location getLastLocation() {
		LocationManager locationManager = (LocationManager) Controller.getInstance()
			                                                    .getSystemService(Context.LOCATION_SERVICE);
		if (locationManager == null) {
			return null;
		}
		Location location = null;

		try {
			// GPS is read only when the network provider has no last fix.
			location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			if (location == null)
				location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (DebugService.instance.isDebugEnabled()) {
				final String overrideLatitudeStr = Prefs.getInstance().getDebugLatitude();
				final String overrideLongitudeStr = Prefs.getInstance().getDebugLongitude();

				// check string before trying to parse it to a double
				if (overrideLatitudeStr != null && overrideLongitudeStr != null) {
					// Unparseable debug strings throw NumberFormatException, which is caught
					// below; the location found so far is then returned unshifted.
					double overrideLatitude = Double.valueOf(overrideLatitudeStr);
					double overrideLongitude = Double.valueOf(overrideLongitudeStr);
					// Example: override latitude 40.0 with a real fix at 39.5 gives offset 0.5,
					// and a later real fix at 39.6 is returned as 40.1. With no real fix, the
					// offset is the override itself.
					if (latitudeOffset == 0 && longitudeOffset == 0) {
						latitudeOffset = (location == null) ? overrideLatitude : (overrideLatitude - location.getLatitude());
						longitudeOffset = (location == null) ? overrideLongitude : (overrideLongitude - location.getLongitude());
					}

					// A zero offset on either axis, such as an override equal to the real fix,
					// leaves the location unshifted.
					if (latitudeOffset != 0 && longitudeOffset != 0) {
						if (location != null) {
							// A new Location, so the real fix itself is not modified.
							Location offsetLocation = new Location("");
							offsetLocation.setLatitude(location.getLatitude() + latitudeOffset);
							offsetLocation.setLongitude(location.getLongitude() + longitudeOffset);
							return offsetLocation;
						} else {
							// Without a real fix, the override coordinates alone are returned.
							location = new Location("");
							location.setLatitude(overrideLatitude);
							location.setLongitude(overrideLongitude);
						}
					}
				}
			}
		} catch (SecurityException | NumberFormatException e) {
			// A SecurityException here means location permission is missing; null or the partial
			// result is returned.
			Logger.e(this, "Failed to retrieve location.", e);
		}
		return location;
	}

	/**
	 * Either fine or coarse permission is enough.
	 */
	public boolean hasLocationPermission() {
		return hasPermission(Manifest.permission.ACCESS_FINE_LOCATION) ||
			       hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
	}

	// android.location.LocationListener object for receiving location updates
	private LocationListener locationListener = new LocationListener() {
		@Override
		public void onLocationChanged(final Location location) {

			// Null fixes are dropped, so listeners only ever receive a non-null location.
			if (location != null) {
				listeners.notifyTargets(new Notifier.NotificationRunnable() {
					@Override
					public void onNotify(@NonNull Object target) {
						((LocationServiceListener) target).onLocationChanged(location);
					}
				});
			}
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}
	};

	///
	/// Requests periodic location updates from the network provider,
	/// or from GPS when the network provider is disabled and fine location is granted
	///
	public void requestLocationUpdates() {
		// Without permission, nothing is registered and no error is raised.
		if (!hasLocationPermission()) {
			return;
		}
		LocationManager locationManager = (LocationManager) Controller.getInstance()
			                                                    .getSystemService(Context.LOCATION_SERVICE);
		if (locationManager == null) {
			return;
		}
		try {
			if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				// At most one update every 5000 ms, and only after 100 m of movement.
				locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 100f, locationListener);
			} else if (hasPermission(Manifest.permission.ACCESS_FINE_LOCATION) &&
				           locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				// GPS needs fine permission; with coarse permission alone and the network provider
				// off, no updates are registered.
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 100f, locationListener);
			}
		} catch (SecurityException secEx) {
			Logger.e(this, secEx.getMessage(), secEx);
		}
	}

	@Override
	public void initialize(@NonNull Context context) {
	}

	/// Report the location permission state to analytics, then request location updates
	@Override
	public void start() {
		AnalyticsService.Permission permission = AnalyticsService.Permission.undetermined;
		if (ContextCompat.checkSelfPermission(Controller.getInstance(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED &&
			    ContextCompat.checkSelfPermission(Controller.getInstance(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_DENIED) {
			permission = AnalyticsService.Permission.denied;
		} else if (hasLocationPermission()) {
			permission = AnalyticsService.Permission.granted;
		}
		AnalyticsService.getInstance().setPermissionKey(permission, AnalyticsService.Service.location);
		// Called even without permission; requestLocationUpdates then returns early.
		requestLocationUpdates();
	}

	@Override
	public void resume() {
	}

	@Override
	public void pause() {
	}

	@Override
	public void detach() {
	}

	@Override
	public void onDataChanged(boolean deltaAvailable, @NonNull DataObject delta) {
	}

	@Override
	public void release() {
	}

}
