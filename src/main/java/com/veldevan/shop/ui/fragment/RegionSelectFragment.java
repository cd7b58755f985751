/*
 * Lets the user pick a region in a RegionSelectView and apply it with the save menu item, and asks
 * for confirmation before leaving with an unapplied choice. shouldBackout compares the view's
 * selection with the stored selected region. The closed flag, set by closeAction, turns that check
 * off once the screen is closing. Saving the region already selected just closes the screen.
 * Saving another region selects it through the shared model, restarts to startup when that call
 * returns true, and closes either way.
 */
package com.veldevan.shop.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.veldevan.shop.AlertController;
import com.veldevan.shop.Controller;
import com.veldevan.shop.R;
import com.veldevan.shop.Route;
import com.veldevan.shop.model.IBackoutConfirmation;
import com.veldevan.shop.model.Model;
import com.veldevan.shop.model.Region;
import com.veldevan.shop.ui.view.RegionSelectView;
import com.veldevan.shop.util.CallingContext;

import java.util.Objects;

public class RegionSelectFragment extends BaseFragment implements IBackoutConfirmation {
    private RegionSelectView regionView;
    private boolean closed = false;
    /**
     * Sets closed before routing the close, so shouldBackout returns false while the screen
     * leaves.
     */
    private Runnable closeAction = new Runnable() {
        @Override
        public void run() {
            closed = true;
            Route route = new Route("/close", new CallingContext(RegionSelectFragment.this));
            Controller.getInstance().handleRoute(route);
        }
    };

    @Override
    public boolean requiresLogin() {
        // With a changed selection this shows a confirm dialog whose callback runs closeAction and
        // returns true. Otherwise it returns false without a dialog.
        if (shouldBackout()) {
            AlertController.getInstance().showConfirmDialog(getActivity(), (dialog, which) -> closeAction.run());
            return true;
        }
        return false;
    }

    @Override
    public void onBackout(Runnable action) {
        // The given action runs only from the dialog's callback.
        AlertController.getInstance().showConfirmDialog(getActivity(), (dialog, which) -> action.run());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_save, menu);
        super.onCreateOptionsMenu(menu, inflater);

        menu.findItem(R.id.menu_action_save).setOnMenuItemClickListener(item -> {
            // If the view has no selection, nothing happens, but the click is still consumed by
            // the final return true.
            Region selectedRegion = regionView.getSelectedRegion();
            if (selectedRegion != null) {
                // Picking the region that is already selected closes the screen without touching
                // the model or restarting.
                if (selectedRegion.equals(selectedRegion.getSelectedRegion())) {
                    Route route = new Route("/close", new CallingContext(RegionSelectFragment.this));
                    Controller.getInstance().handleRoute(route);
                    return true;
                }
                // The restart runs only when selectRegion returns true. The close route below is
                // handled in both cases.
                if (Model.getSharedInstance().selectRegion(selectedRegion.getUid())) {
                    Controller.getInstance().restartToStartup(false);
                }
                Route route = new Route("/close", new CallingContext(RegionSelectFragment.this));
                Controller.getInstance().handleRoute(route);
            }
            return true;
        });
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_region_select, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        showMessageResource(R.string.region_screen_region_select);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        regionView = view.findViewById(R.id.region_select);
    }

    @Override
    public boolean shouldBackout() {
        if (closed) {
            return false;
        }
        // Objects.equals treats two nulls as equal, so no selection in the view and no stored
        // region count as unchanged.
        Region region = new Region(null).getSelectedRegion();
        return !Objects.equals(regionView.getSelectedRegion(), region);
    }

    @NonNull
    @Override
    public String getPageName() {
        return TAG;
    }

    private static final String TAG = RegionSelectFragment.class.getSimpleName();
}
