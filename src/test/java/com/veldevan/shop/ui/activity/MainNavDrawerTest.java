/*
 * Opens each navigation drawer item in turn and checks which activity and fragment it brings up.
 * The start answers the rooted device warning and picks the United States region. pick opens the
 * drawer without animation, taps an item and waits until the expected activity shows the expected
 * fragment in main_container. Items that open a ModalActivity are left with back so the next pick
 * starts from the drawer again. The last item, labelled with the current region, changes the
 * region to Canada and checks that the new region's data was requested.
 */
package com.veldevan.shop.ui.activity;

import android.app.Fragment;
import android.view.Gravity;

import androidx.drawerlayout.widget.DrawerLayout;

import com.veldevan.shop.R;
import com.veldevan.shop.harness.AppHarness;
import com.veldevan.shop.model.Prefs;
import com.veldevan.shop.ui.fragment.CreateAccountFragment;
import com.veldevan.shop.ui.fragment.DynamicFragment;
import com.veldevan.shop.ui.fragment.HomeScreenFragment;
import com.veldevan.shop.ui.fragment.LoginFragment;
import com.veldevan.shop.ui.fragment.RegionSelectFragment;
import com.veldevan.shop.ui.fragment.StoresTabFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The drawer's items open their screens; Change region later downloads the new region's data. */
@RunWith(RobolectricTestRunner.class)
public class MainNavDrawerTest {

    /**
     * Runs as a first start: the rooted device warning, then the region pick.
     */
    @Test
    public void drawerItemsOpenTheirScreens() throws Exception {
        AppHarness.launch(null);
        AppHarness.waitFor("the rooted device warning", () -> AppHarness.shows("Continue"));
        AppHarness.click("Continue");
        AppHarness.waitFor("the region pick", () -> AppHarness.shows("United States $USD"));
        AppHarness.click("United States $USD");
        AppHarness.click("Continue");
        AppHarness.waitForActivity(MainNavActivity.class);

        // Stores and Home stay in MainNavActivity and only swap the fragment.
        pick("Stores", MainNavActivity.class, StoresTabFragment.class);
        pick("Home", MainNavActivity.class, HomeScreenFragment.class);
        // Log in opens a modal screen; back returns to the main screen for the next pick.
        pick("Log in", ModalActivity.class, LoginFragment.class);
        AppHarness.back();
        pick("Create account", ModalActivity.class, CreateAccountFragment.class);
        AppHarness.back();
        pick("Help", ModalActivity.class, DynamicFragment.class);
        AppHarness.back();

        // the last item shows the current region; tapping it changes the region
        pick("United States $USD", ModalActivity.class, RegionSelectFragment.class);
        // The Canada row's label is found by its start, so the rest of its text need not match.
        AppHarness.click(AppHarness.texts().stream().filter(text -> text.startsWith("Canada")).findFirst().get());
        AppHarness.click("Save");
        AppHarness.waitForActivity(MainNavActivity.class);
        // Save stores the new region as fr_CA.
        assertEquals("fr_CA", Prefs.getInstance().getSelectedRegionUid());
        // The mobile API stub's log must hold a GET for the fr_CA database with current_version=0,
        // answered with 303.
        assertTrue(AppHarness.mobileApi.getLog().toString(), AppHarness.mobileApi.getLog().stream().anyMatch(line -> line.startsWith("GET /mobile-api/v1/database/fr_CA?current_version=0 -> 303")));
    }

    /** Opens the drawer as the menu button does, taps the item and waits for its screen. */
    private static void pick(String item, Class<?> activity, Class<? extends Fragment> screen) throws Exception {
        ((DrawerLayout) AppHarness.current.findViewById(R.id.drawer_layout)).openDrawer(Gravity.START, false);
        // Lets the drawer lay out its items before the tap looks for them by text.
        AppHarness.pump();
        AppHarness.click(item);
        // Both checks are needed: the new activity can appear before its fragment is attached.
        AppHarness.waitFor(item, () -> activity.isInstance(AppHarness.current)
                && screen.isInstance(AppHarness.current.getFragmentManager().findFragmentById(R.id.main_container)));
    }
}
