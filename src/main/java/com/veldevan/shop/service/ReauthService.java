/*
 * Holds a process-wide ReauthService singleton that fulfils the service lifecycle contract with
 * empty callbacks, so every lifecycle and data-change call does nothing.
 */
package com.veldevan.shop.service;

import android.content.Context;

import androidx.annotation.NonNull;

import com.veldevan.kernel.Logger;
import com.veldevan.shop.model.DataObject;

public class ReauthService implements IService {
	
	private static ReauthService instance;
	
	@NonNull
	public static ReauthService getInstance()
	{
		// Before createInstance has run, this logs an error and returns a new instance that is not
		// stored, so each such call gets a different object.
		ReauthService instance = ReauthService.instance;
		if ( instance == null) {
			Logger.e ("ReauthService", "Tried to getInstance() prior to initiate");
			instance = new ReauthService();
		}
		return instance;
	}

	@NonNull
	static ReauthService createInstance()
	{
		instance = new ReauthService();
		return instance;
	}	
	
	@Override
	public void initialize(@NonNull final Context context) {}

	@Override
	public void start() {}

	@Override
	public void resume() {}

	@Override
	public void pause() {}

	@Override
	public void detach() {}

	@Override
	public void release() {}

	@Override
	public void onDataChanged(boolean deepDataChange, @NonNull DataObject changedObject) {}

}
