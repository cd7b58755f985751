/*
 * Defines the base for one startup step that reports its outcome at most once to the
 * StartupActivity it was built for. Callers check canRun, then call run, which posts runAction to
 * the Handler made in the constructor, so the step runs later on that thread's looper. Subclasses
 * end by calling succeed or fail, and the concluded flag turns any further call into a logged
 * no-op.
 */
package com.veldevan.shop.startup;

import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.veldevan.kernel.AppError;
import com.veldevan.kernel.Logger;
import com.veldevan.shop.Route;
import com.veldevan.shop.service.AnalyticsService;
import com.veldevan.shop.ui.activity.StartupActivity;
import com.veldevan.shop.util.CallingContext;

import java.lang.ref.WeakReference;

public abstract class StartupAction implements Runnable {
	
	public interface IProgressDisplay
	{
		public void showProgress();
		public void updateProgress(float progressPercent);
	}
	
	private static final String TAG = StartupAction.class.getSimpleName();
	private boolean concluded = false;
	WeakReference<StartupActivity> activityRef;
	private Route route;
	private boolean replaceRoute;
	private final Handler handler;
	
	StartupAction (@NonNull StartupActivity activity, @Nullable Route route, boolean replaceRoute) {
		super();
		activityRef = new WeakReference<StartupActivity>(activity);  
		// A null route falls back to a "/startup" route, which track reports.
		this.route = (route == null) ? new Route("/startup", new CallingContext(activityRef.get())) : route;
		this.replaceRoute = replaceRoute;
		this.handler = new Handler();
	}
	
	private void finish (boolean success, @Nullable AppError error) {
		if (concluded)
		{
			Logger.e (TAG, "Tried to conclude an action more than once.");
			return;
		}
		concluded = true;
		StartupActivity activity = getActivity();
		// The activity is only weakly held, so if it has been collected the result is dropped,
		// though the action still counts as concluded.
		if (activity != null) 
		{
			activity.actionResultCallback(this, success, error);
		}
	}

	abstract public boolean canRun();

	protected void runAction() {
		this.succeed();
	}
	
	public void fail (@Nullable AppError error) {
		finish (false, error);
	}
	
	@Nullable
	protected StartupActivity getActivity() {
		return (activityRef == null) ? null : activityRef.get();
	}
	
	public void track() {
		// replaceRoute selects replacing the current analytics route rather than tracking a new
		// one.
		if (this.replaceRoute) {
			AnalyticsService.getInstance().replaceRoute(this.route);
		} else {
			AnalyticsService.getInstance().trackRoute(this.route, false);
		}
	}
	
	public void succeed() {
		finish (true, null);
	}

	@Override final public void run() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				runAction();
			}
		});
	}
}
