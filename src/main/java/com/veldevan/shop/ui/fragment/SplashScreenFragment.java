/*
 * Shows startup progress on the splash screen: first an animated loading view, then a progress bar
 * that takes its place once progress values arrive. As a StartupAction.IProgressDisplay,
 * showProgress and updateProgress are called by startup code, and both need the views that
 * onViewCreated looks up before it calls showProgress itself. DebugService flags can skip the
 * loading animation or keep the loading view showing beside the bar.
 */
package com.veldevan.shop.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.veldevan.shop.Controller;
import com.veldevan.shop.R;
import com.veldevan.shop.Route;
import com.veldevan.shop.RouterService;
import com.veldevan.shop.service.DebugService;
import com.veldevan.shop.startup.StartupAction;
import com.veldevan.shop.ui.activity.BaseActivity;
import com.veldevan.shop.util.CallingContext;

public class SplashScreenFragment extends BaseFragment implements StartupAction.IProgressDisplay
{
    private static final String logTag = SplashScreenFragment.class.getSimpleName();

    private View loadingView;
    private ProgressBar progressBar;

    private View.OnClickListener debugClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Route route = new Route("/debug", new CallingContext((BaseActivity)SplashScreenFragment.this.getActivity()));
            RouterService.getInstance().dispatchRoute(route);
        }
    };

    @Override
    public void showProgress()
    {
        // The visibility guard keeps repeated calls from restarting the animation; the bar stays
        // invisible until the first update.
        if (loadingView.getVisibility() != View.VISIBLE) {
            loadingView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.INVISIBLE);

            // The loading animation is played only when DebugService does not ask to skip it.
            if (DebugService.instance.shouldSkipSplashAnimation() == false) {
                Animation loading = AnimationUtils.loadAnimation(Controller.getInstance(), 2130771984);
                loadingView.startAnimation(loading);
            }
        }
    }

    @Override
    public void updateProgress(float alpha) {

        // The first update swaps the loading view for the bar; later calls only set the value, and
        // the loading view stays up if DebugService asks to keep it.
        if (progressBar.getVisibility() != View.VISIBLE) {
            if (DebugService.instance.shouldKeepLoadingView() == false) {
                loadingView.clearAnimation();
                loadingView.setVisibility(View.INVISIBLE);
            }

            progressBar.setVisibility(View.VISIBLE);
        }

        // Clamps to 0 to 1, scales to a percentage and truncates: 0.426 gives 42, 1.7 gives 100
        // and -0.2 gives 0.
        int value = (int)(Math.min(1, Math.max(0, alpha)) * 100);
        progressBar.setProgress(value, true);
    }


    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View view = inflater.inflate(2131558720, container, false);

        // The help button is looked up but not wired to the debug route.
        Button helpButton = view.findViewById(R.id.debug_help_splash);
        DebugService debugService = DebugService.instance;

        return view;
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        loadingView = view.findViewById(R.id.loading_view);

        // Called here because both progress methods need the views found just above.
        showProgress();
    }


    @NonNull
    @Override
    public String getPageName() {
        return logTag;
    }


    @Override
    public boolean shouldCheckLegalConsent() {
        return false;
    }
}
