/*
 * Walks the stores flow from the drawer. The list must show a store with its phone number, and the
 * store's page must show its hours and name. Its Call and Directions buttons must hand intents to
 * the device instead of acting in the app. Intents sent out are gathered in AppHarness.outside, so
 * the test empties it first and then counts it after each click: one after Call, two after
 * Directions.
 */
package com.veldevan.shop.ui.fragment;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.TextView;

import com.veldevan.shop.R;

import com.veldevan.shop.harness.AccountSteps;
import com.veldevan.shop.harness.AppHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 19: the stores list, one store's hours, then call and directions (left to the device). */
@RunWith(RobolectricTestRunner.class)
public class StoresJobTest {

    @Test
    public void storesListStoreHoursCallAndDirections() throws Exception {
        AccountSteps.startApp();
        AccountSteps.drawer("Stores");
        AppHarness.waitFor("the stores list", () -> AppHarness.shows("Veldevan Union Square"));
        assertTrue(AppHarness.texts().toString(), AppHarness.texts().toString().contains("(415) 555-0101"));

        AppHarness.click("Veldevan Union Square");
        // The en dash comes from an hours range, so the hours have loaded along with the Call
        // button.
        AppHarness.waitFor("the store's hours", () -> AppHarness.shows("Call") && AppHarness.texts().toString().contains("–"));
        // the store's name heads the page, its address below
        TextView name = AppHarness.current.findViewById(R.id.name);
        assertTrue(name.getText().toString(), name.getText().toString().startsWith("Veldevan Union Square"));

        // a phone: the device can call
        shadowOf(AppHarness.current.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        // Emptied so that any intent sent before this point can't shift the counts and indexes
        // checked below.
        AppHarness.outside.clear();
        AppHarness.click("Call");
        assertEquals(1, AppHarness.outside.size());
        // The call intent's data must end with the listed number's digits, so (415) 555-0101
        // becomes 4155550101.
        assertTrue(AppHarness.outside.get(0).toString(), AppHarness.outside.get(0).getData().toString().endsWith("4155550101"));
        AppHarness.click("Directions");
        assertEquals(2, AppHarness.outside.size());
        assertEquals(Intent.ACTION_VIEW, AppHarness.outside.get(1).getAction());
    }
}
