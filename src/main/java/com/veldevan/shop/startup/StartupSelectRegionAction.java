/*
 * Runs only while no region has been selected, showing the onboarding fragment and succeeding when
 * its callback fires after the user picks a region.
 */
package com.veldevan.shop.startup;

import androidx.annotation.NonNull;

import com.veldevan.shop.R;
import com.veldevan.shop.Route;
import com.veldevan.shop.model.Prefs;
import com.veldevan.shop.ui.activity.BaseActivity;
import com.veldevan.shop.ui.activity.StartupActivity;
import com.veldevan.shop.ui.fragment.OnboardingFragment;
import com.veldevan.shop.util.CallingContext;

public class StartupSelectRegionAction extends StartupAction {

	public StartupSelectRegionAction(@NonNull StartupActivity activity) {
		// Passing true makes track replace the current analytics route instead of adding one.
		super(activity, new Route("/startup_select_region", new CallingContext(activity)), true);
	}	
	
	@Override
	protected void runAction() {
		// Show Onboarding with a callback and wait for the user to make the selection and return
		OnboardingFragment onboardingFragment = new OnboardingFragment();
		onboardingFragment.setCallback(new Runnable() {
			@Override
			public void run() {
				StartupSelectRegionAction.this.succeed();
			}
		});
		BaseActivity activity = (activityRef == null) ? null : activityRef.get();
		// If the activity is gone or its state is lost, no fragment is added and the step does not
		// conclude, since only the callback calls succeed.
		if (activity != null && activity.isStateLost() == false) {
			activity.getFragmentManager().beginTransaction().add (R.id.view_container_default, onboardingFragment, onboardingFragment.getTag()).commitAllowingStateLoss();
		}
	}
	
	@Override
	public boolean canRun() {
		return (Prefs.getInstance().getSelectedRegionUid() == null);
	}

}
