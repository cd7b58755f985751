/*
 * Brings the app up behind a splash screen: queued startup actions run one at a time on a single
 * background thread. Each action reports through actionResultCallback. Success starts the next
 * action; failure refills the whole queue and offers a Retry that starts again from the first
 * action. On a rooted device whose warning has not yet been shown, nothing is queued until the
 * warning dialog is answered.
 */
package com.veldevan.shop.ui.activity;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.veldevan.kernel.AppError;
import com.veldevan.shop.AlertController;
import com.veldevan.shop.Controller;
import com.veldevan.shop.R;
import com.veldevan.shop.Route;
import com.veldevan.shop.model.Config;
import com.veldevan.shop.model.Prefs;
import com.veldevan.shop.service.AnalyticsService;
import com.veldevan.shop.startup.StartupAction;
import com.veldevan.shop.startup.StartupCheckStorageSpace;
import com.veldevan.shop.startup.StartupDeepLinkAction;
import com.veldevan.shop.startup.StartupDetectForceUpgrade;
import com.veldevan.shop.startup.StartupDownloadAppDBAction;
import com.veldevan.shop.startup.StartupDownloadRegionDBAction;
import com.veldevan.shop.startup.StartupDownloadStoreDBAction;
import com.veldevan.shop.startup.StartupSelectRegionAction;
import com.veldevan.shop.ui.fragment.BaseFragment;
import com.veldevan.shop.ui.fragment.SplashScreenFragment;
import com.veldevan.shop.util.RootUtil;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the startup actions one after another and opens the main navigation
 * once all of them have finished.
 */
public class StartupActivity extends BaseActivity {
    /**
     * Single thread; each action is a Runnable run on it, and the chain submits only one at a
     * time.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Every read and write synchronizes on the list itself.
     */
    private ArrayList<StartupAction> pendingActions = new ArrayList<StartupAction>();
    /**
     * The action most recently taken from the queue; replaced on each step.
     */
    private StartupAction currentAction;

    /**
     * Takes the head of the queue. An action whose canRun() is false is skipped by recursing,
     * which the reentrant lock allows. A runnable action is tracked and submitted, and the chain
     * continues only when it reports through actionResultCallback. Example: with three actions
     * where the second cannot run, the first runs, its callback skips the second and submits the
     * third, and the third's callback finds the queue empty.
     */
    public void runNextAction() {
        synchronized (pendingActions) {
            if (pendingActions.isEmpty()) {
                // All startup actions are done - open the main navigation
                Controller.getInstance().openMainNav(true);

                // Close off this activity since we no longer need it
                this.finish();
                return;
            }

            currentAction = pendingActions.remove(0);
            if (currentAction != null) {
                if (currentAction.canRun()) {
                    currentAction.track();
                    executor.execute(currentAction);
                } else {
                    runNextAction();
                }
            }
        }

    }

    public void queueStartupActions() {

        // The container's fragment serves as the progress display only if it implements
        // IProgressDisplay; otherwise the download actions receive null.
        Fragment fragment = getFragmentManager().findFragmentById(R.id.main_container);

        StartupAction.IProgressDisplay progressDisplay = null;
        if (fragment instanceof StartupAction.IProgressDisplay) {
            progressDisplay = (StartupAction.IProgressDisplay) fragment;
        }

        synchronized (pendingActions) {
            // Always re-run the startup actions from scratch
            pendingActions.clear();
            pendingActions.add(new StartupCheckStorageSpace(this));
            pendingActions.add(new StartupDownloadAppDBAction(this, progressDisplay));
            pendingActions.add(new StartupDetectForceUpgrade(this));
            pendingActions.add(new StartupSelectRegionAction(this));
            pendingActions.add(new StartupDownloadRegionDBAction(this, progressDisplay));
            // The deep link action receives the launching intent's data URI, which is null for a
            // plain launch.
            pendingActions.add(new StartupDeepLinkAction(this, getIntent().getData()));
            pendingActions.add(new StartupDownloadStoreDBAction(this, progressDisplay));
        }
    }

    /**
     * On failure the message falls back to errUnknown when the error is null or its message is
     * empty. If the activity is finishing, no dialog is shown and the queue is left as it is.
     */
    public void actionResultCallback(@NonNull StartupAction startupAction, boolean success, @Nullable AppError error) {
        if (success) {
            runNextAction();
        } else {
            String message = error != null ? error.getLocalizedMessage() : null;
            if (TextUtils.isEmpty(message)) {
                message = this.getString(R.string.errUnknown);
            }

            if (!isFinishing()) {
                // Queue all startup actions again so Retry starts over
                queueStartupActions();

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(message);
                // Retry resumes from the head of the refilled queue, the first action added above.
                builder.setPositiveButton(R.string.btnRetry, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(@NonNull DialogInterface dialog, int which) {
                        runNextAction();
                    }
                });

                AlertDialog dialog = builder.create();
                dialog.show();
            }
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        setContentView(R.layout.startup_activity);

        Controller.getInstance().setRootActivity(this);

        SplashScreenFragment splashScreenFragment = new SplashScreenFragment();

        // The splash replaces whatever the container holds, so a recreated activity does not stack
        // a second one.
        getFragmentManager().beginTransaction()
                .replace(R.id.main_container, splashScreenFragment, splashScreenFragment.getTag())
                .commit();

        // Shown only while the config says the warning has not been shown. Cancel finishes the
        // activity. Continue records the warning as shown, then queues and starts the actions.
        // Actions start only after the dialog is answered.
        if (RootUtil.isDeviceRooted() && !Config.getInstance().getHasShownRootedDeviceWarning()) {
            String warning = getString(R.string.msgRootWarning);
            AnalyticsService.getInstance().trackWarning("jailbroken", warning);

            AlertController.getInstance().showCancelableDialog(this,
                    warning,
                    getString(R.string.titleWarning),
                    getString(R.string.btnCancel),
                    getString(R.string.btnContinue),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            StartupActivity.this.finish();
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Prefs.getInstance().setRootedDeviceWarningShown(true);
                            queueStartupActions();
                            runNextAction();
                        }
                    },
                    true);
        } else {
            queueStartupActions();
            runNextAction();
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    public void showFragment(@NonNull BaseFragment fragment) {

    }

    @Override
    public void openRoute(@NonNull Route route) {

    }
}
