/*
 * Runs once during startup. canRun reports false until the app database exists. runAction checks
 * the version and either succeeds at once or shows the upgrade dialog without finishing the
 * action. The check combines the selected region from Prefs, the app version from ApplicationUtil
 * and the app name from Model. The dialog's one button hands over to the store app.
 */
package com.veldevan.shop.startup;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.veldevan.kernel.Logger;
import com.veldevan.kernel.SqliteDB;
import com.veldevan.shop.AlertController;
import com.veldevan.shop.Controller;
import com.veldevan.shop.R;
import com.veldevan.shop.Route;
import com.veldevan.shop.model.Model;
import com.veldevan.shop.model.ModelContext;
import com.veldevan.shop.model.Prefs;
import com.veldevan.shop.ui.activity.StartupActivity;
import com.veldevan.shop.util.ApplicationUtil;
import com.veldevan.shop.util.CallingContext;

/**
 * Stops the startup when this app version is too old. The app database's region_app_version
 * table gives, per region, the lowest Android app version (app_version_android) that may use it.
 * The app is too old for the selected region when its version is below that one; with no region
 * selected yet, when the region list offers it no region (one without a version admits every app). A too old app shows a
 * dialog whose only button opens the app's store page, and the startup goes no further.
 */
public class StartupDetectForceUpgrade extends StartupAction
{
	private static final String TAG = StartupDetectForceUpgrade.class.getSimpleName();

	public StartupDetectForceUpgrade(@NonNull StartupActivity activity)
	{
		super(activity, new Route(Route.Path.startupDetectForceUpgrade, new CallingContext(activity)), false);
	}

	@Override
	protected void runAction()
	{
		if (!isUpgradeRequired())
		{
			this.succeed();
			return;
		}

		Logger.w(TAG, "App version " + ApplicationUtil.getAppVersion() + " must be upgraded");
		StartupActivity activity = getActivity();
		if (activity == null)
		{
			return;
		}
		// The button's only action is openStorePage; on this path the action is never succeeded.
		AlertController.getInstance().showOkDialog(activity,
		                                           activity.getString(R.string.startup_force_upgrade_message),
		                                           activity.getString(R.string.startup_force_upgrade_title),
		                                           (dialog, which) -> openStorePage(),
		                                           false,
		                                           null);
	}

	@Override
	public boolean canRun()
	{
		// A missing model context or app database keeps the action from running.
		return appDB() != null;
	}

	private boolean isUpgradeRequired()
	{
		SqliteDB db = appDB();
		// A database without the version table asks for no upgrade.
		if (db == null || !db.tableExists("region_app_version"))
		{
			return false;
		}
		String appVersion = ApplicationUtil.getAppVersion();
		String regionUid = Prefs.getInstance().getSelectedRegionUid();
		// With no region chosen, the query below lists the regions this app may use. With regions
		// that require 6.0 and 7.0 and app version 5.9, it lists none, so the upgrade is required.
		// A third region with no row for this app would be listed and let the app pass.
		if (regionUid != null)
		{
			// One row per region and app; no row means this app has no minimum version in that
			// region.
			String required = db.queryString("SELECT app_version_android FROM region_app_version WHERE region_uid = ? AND app_uid = ?", regionUid, Model.Companion.getAppName());
			// A positive compare means the required version is higher. With 5.2.0 required and
			// 5.1.3 installed the app must upgrade; with 5.2.0 installed it passes.
			return required != null && SqliteDB.hackedVersionCompare(required, appVersion) > 0;
		}
		// Without a selected region, the app is too old only when the region list (Region.addVersionFilter) offers no region to it.
		return db.queryStringArray("SELECT r.uid FROM region AS r LEFT JOIN region_app_version AS rav ON r.uid = rav.region_uid AND rav.app_uid = ? WHERE rav.app_version_android IS NULL OR HACKED_VERSION_COMPARE(rav.app_version_android, ?) <= 0", Model.Companion.getAppName(), appVersion).length == 0;
	}

	@Nullable
	private static SqliteDB appDB()
	{
		ModelContext context = Model.getInstance().getContext();
		return context == null ? null : context.getAppDB();
	}

	private void openStorePage()
	{
		StartupActivity activity = getActivity();
		if (activity == null)
		{
			return;
		}
		String packageName = Controller.getInstance().getPackageName();
		try
		{
			// The market scheme is handled by an installed store app. Without one, startActivity
			// throws ActivityNotFoundException, which is only logged.
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
		}
		catch (ActivityNotFoundException e)
		{
			Logger.e(TAG, "No store app for " + packageName, e);
		}
	}
}
