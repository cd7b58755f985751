/*
 * Makes sure the app database is present before startup continues, downloading it when missing.
 * runAction succeeds at once if the database exists; otherwise it shows progress, subscribes to
 * DBStatus and starts the load. After that, onStatusChanged turns progress statuses into display
 * updates and the finished status into success or failure.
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

public class StartupDownloadAppDBAction extends StartupAction implements DBStatus.DBStatusListener {
	
	/**
	 * Weakly held so the action does not keep the display alive; a cleared or null display just
	 * gets no updates.
	 */
	private WeakReference<IProgressDisplay> progressDisplay;
	
	public StartupDownloadAppDBAction(@NonNull StartupActivity activity, @Nullable IProgressDisplay display) {
		super (activity, new Route("/startup_download_app_db", new CallingContext(activity)), false);
		progressDisplay = new WeakReference<IProgressDisplay>(display);
	}
	
	@Override
	public void onStatusChanged(@NonNull DBStatus status) {
		// Filter for app db only
		if(status.type != StaticDB.StaticDBType.APP) {
			return;
		}
		
		switch(status.statusType) {
			case UPDATE_FINISHED:
				if (status.error != null) {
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
		if (Model.getInstance().hasAppDb() == true) {
			this.succeed();
		} else {
			IProgressDisplay display = progressDisplay.get();
			if (display != null) { display.showProgress (); }
			// Subscribing before loadAppDb means statuses raised during the load are not missed.
			DBStatus.addListener(this);
			Model.getInstance().loadAppDb();
		}
	}

	@Override
	public boolean canRun() {
		return true;
	}

}
