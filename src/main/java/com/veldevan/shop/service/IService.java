package com.veldevan.shop.service;

import android.content.Context;

import androidx.annotation.NonNull;

import com.veldevan.shop.model.DataObject;

/**
 * Interface implemented by all Singleton Services used in the application.
 */

public interface IService {

	/**
	 * Lifecycle hooks that every singleton service implements; the services here leave most of
	 * them empty.
	 */
	void initialize(@NonNull Context context);

	void start();

	void resume();

	void pause();

	void detach();

	void release();

	void onDataChanged(boolean postExecute, @NonNull DataObject delta);
}
