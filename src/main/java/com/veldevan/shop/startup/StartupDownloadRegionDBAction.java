/*
 * Makes sure the region database is present before startup continues, following the same flow as
 * the app database step but filtered to REGION statuses. When the database already exists, it asks
 * the model to refresh if the region changed and succeeds. Otherwise it shows progress, subscribes
 * to DBStatus, starts the load and concludes on the finished status.
 */
package com.veldevan.shop.startup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.veldevan.shop.Route;
import com.veldevan.shop.model.DBStatus;
import com.veldevan.shop.model.Model;
import com.veldevan.shop.model.StaticDB;
import com.veldevan.shop.ui.activity.StartupActivity;
import com.veldevan.shop.util.CallingContext;

import java.lang.ref.WeakReference;

public class StartupDownloadRegionDBAction extends StartupAction implements DBStatus.DBStatusListener {
	
	private WeakReference<IProgressDisplay> progressDisplay;
	
	public StartupDownloadRegionDBAction(@NonNull StartupActivity activity, @Nullable IProgressDisplay display) {
		super (activity, new Route("/startup_download_region_db", new CallingContext(activity)), false);
		progressDisplay = new WeakReference<IProgressDisplay>(display);
	}
	
	@Override
	public void onStatusChanged(@NonNull DBStatus status) {
		// Filter down to just region db
		if (status.type != StaticDB.StaticDBType.REGION) {
			return;
		}
		
		switch(status.statusType) {
			case UPDATE_FINISHED:
				if (status.error != null) {
					// A non-null error fails the step; a further finished status would hit the
					// concluded guard and only be logged.
					this.fail(status.error);
				} else {
					this.succeed();
				}
				break;
			case DOWNLOAD_PROGRESS:
				IProgressDisplay display = progressDisplay.get();
				if (display != null) {
					display.updateProgress (status.progress);
				}
				break;
			case UPDATE_STARTED:
			default:
				break;
		}
	}

	@Override
	protected void runAction() {
		if (Model.getInstance().hasRegionDb() == true) {
			Model.getInstance().refreshIfRegionChanged();
			this.succeed();
		} else {
			IProgressDisplay display = progressDisplay.get();
			if (display != null) { display.showProgress (); }
			// Registered before loadRegionDb so early statuses reach this listener.
			DBStatus.addListener(this);
			Model.getInstance().loadRegionDb();
		}
	}

	@Override
	public boolean canRun() {
		return true;
	}

}
