/*
 * Checks that the app's files directory has room for the databases before startup continues.
 * canRun measures usable bytes and stores them in usableSpace, and runAction compares them against
 * a threshold that is higher when no region database is present. Low space is logged, tracked as
 * an analytics warning and shown in a dialog. The step never fails: it succeeds at once or when
 * the dialog button is pressed.
 */
package com.veldevan.shop.startup;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.Resources;

import androidx.annotation.NonNull;

import com.veldevan.kernel.Logger;
import com.veldevan.shop.AlertController;
import com.veldevan.shop.Controller;
import com.veldevan.shop.R;
import com.veldevan.shop.Route;
import com.veldevan.shop.model.Model;
import com.veldevan.shop.service.AnalyticsService;
import com.veldevan.shop.ui.activity.StartupActivity;
import com.veldevan.shop.util.CallingContext;

import java.io.File;

public class StartupCheckStorageSpace extends StartupAction
{
	/**
	 * Null until canRun measures it, and stays null when there is no activity or files directory.
	 */
	private Long usableSpace;

	public StartupCheckStorageSpace(@NonNull StartupActivity activity)
	{
		super(activity, new Route("/startup_check_storage_space", new CallingContext(activity)), false);
	}

	@Override
	protected void runAction()
	{
		if (usableSpace == null)
		{
			// Reached when runAction is invoked without canRun having measured space, so the check
			// is skipped.
			this.succeed();
			return;
		}

		boolean noRegionDB = !Model.getInstance().hasRegionDb();

		// without a Region DB, more disk space is required
		long requiredMB = noRegionDB ? 100L : 20L;
		// Example: 100 MB needs 104,857,600 bytes; with a region DB the 20 MB threshold is
		// 20,971,520 bytes.
		long requiredB = requiredMB * 1024L * 1024L;

		// See if we have enough disk space
		if (usableSpace < requiredB)
		{
			// We may not have enough space to download new databases if we need to
			long usableMB = usableSpace / (1024L * 1024L);
			Resources res = Controller.getInstance().getResources();
			String message = noRegionDB ?
					    	res.getString(R.string.startup_not_enough_storage_space_for_region, requiredMB, usableMB) :
					    	res.getString(R.string.startup_not_enough_storage_space, requiredMB, usableMB);
			Logger.w(this, message);
			AnalyticsService.getInstance().trackWarning("low_storage_space", message);

			StartupActivity activity = getActivity();
			if (activity == null)
			{
				// If we are unable to show the dialog, just keep going
				this.succeed();
			}
			else
			{
				AlertController.getInstance().showOkDialog(activity,
				                                           message,
				                                           res.getString(R.string.startup_continue_anyways),
				                                           new DialogInterface.OnClickListener()
				                                           {
					                                           @Override
					                                           public void onClick(DialogInterface dialog, int which)
					                                           {
						                                           StartupCheckStorageSpace.this.succeed();
					                                           }
				                                           },
				                                           false,
				                                           null);
			}
		}
		else
		{
			// We have enough space, proceed with success
			this.succeed();
		}
	}

	@Override
	public boolean canRun()
	{
		File filesDir = null;

		Activity activity = getActivity();
		if (activity != null)
		{
			filesDir = activity.getFilesDir();
		}

		usableSpace = (filesDir == null) ? null : filesDir.getUsableSpace();

		// Returning false leaves the step unrun when space can't be measured.
		return (usableSpace != null);
	}
}
