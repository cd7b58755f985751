/*
 * Singleton service whose only working member reports, through the application's package manager,
 * whether the device has telephony; its lifecycle hooks do no work.
 */
package com.veldevan.shop.service;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;

import com.veldevan.kernel.Logger;
import com.veldevan.shop.Controller;
import com.veldevan.shop.model.DataObject;

/**
 * Service used for relaying any Phone related call requests.
 */
public class PhoneService implements IService {

	/**
	 * Created eagerly, so getInstance returns it unless createInstance has replaced it.
	 */
	private static PhoneService instance = new PhoneService();

	@NonNull
	public static PhoneService getInstance() {
		PhoneService service = instance;
		if (service == null) {
			Logger.e("PhoneService", "Tried to getInstance() prior to initiate");
			service = new PhoneService();
		}
		return service;
	}

	@NonNull
	static PhoneService createInstance() {
		instance = new PhoneService();
		return instance;
	}

	/**
	 * Returns whether or not the device supports telephony.
	 */
	public static boolean hasTelephony() {
		// Static, so callers need no instance; the answer comes from the system feature flag, not
		// from any SIM or network state.
		return Controller.getInstance()
			       .getPackageManager()
			       .hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
	}

	/**
	 * The IService hooks are empty, and none of them affects hasTelephony.
	 */
	@Override
	public void initialize(@NonNull Context context) {
	}

	@Override
	public void start() {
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
