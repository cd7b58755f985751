/*
 * Checks the debug menu through AppHarness. Deep links to /debug and /debug_config_settings open
 * it, and a shake reaches it only while debug mode is on. Overrides set on screen must be what
 * Config and Prefs then return. shake hands an accelerometer event straight to the
 * ShakeDetectionService singleton, and pick clicks an entry in the list of the AlertDialog shown.
 * Every test starts the app afresh with startToMainNav in the United States region.
 */
package com.veldevan.shop.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.widget.Spinner;

import com.veldevan.shop.R;
import com.veldevan.shop.harness.AppHarness;
import com.veldevan.shop.model.Config;
import com.veldevan.shop.model.Prefs;
import com.veldevan.shop.ui.activity.MainNavActivity;
import com.veldevan.shop.ui.activity.StartupActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 23: the debug menu, reached by a link or a shake, its config overrides and its configuration switch. */
@RunWith(RobolectricTestRunner.class)
public class DebugMenuJobTest {

    static void start(String link) throws Exception {
        // The app opens in the United States region, with the given link as its first route.
        AppHarness.startToMainNav(link, "United States $USD");
    }

    /**
     * A shake as the accelerometer reports it, to the app's shake service listening on the sensor
     * manager (the sensor manager of this JVM also holds the services of earlier tests' apps).
     */
    private static void shake() {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        com.veldevan.shop.service.ShakeDetectionService service = com.veldevan.shop.service.ShakeDetectionService.getInstance();
        // The service must be registered with the sensor manager, which shows the app started it,
        // before the event is delivered.
        assertTrue(shadowOf(sensors).hasListener(service));
        // The event is handed to the service directly rather than dispatched by the sensor
        // manager.
        service.onSensorChanged(SensorEventBuilder.newBuilder()
                .setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
                .setValues(new float[] {20f, 15f, 10f})
                .setTimestamp(System.nanoTime())
                .build());
        // pump lets the app act on the shake before the caller's wait or check.
        AppHarness.pump();
    }

    /** Picks an item of the list dialog shown, as a finger would. */
    private static void pick(String item) {
        android.widget.ListView list = ((android.app.AlertDialog) AppHarness.dialog()).getListView();
        for (int i = 0; i < list.getCount(); i++) {
            if (item.equals(String.valueOf(list.getItemAtPosition(i)))) {
                // getChildAt takes a position among the visible rows, so the first visible
                // position is subtracted. The click passes the adapter's position and id, as a tap
                // would.
                list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, list.getItemIdAtPosition(i));
                AppHarness.pump();
                return;
            }
        }
        // When no entry matches, the test fails with the texts on screen.
        throw new AssertionError("no " + item + " in the list: " + AppHarness.texts());
    }

    @Test
    public void shakeOpensTheDebugMenuWhileDebugModeIsOn() throws Exception {
        start("https://www.shop.example/debug");
        // Clicking the Debug mode row toggles the setting, which is checked through Prefs.
        AppHarness.click("Debug mode");
        assertTrue(Prefs.getInstance().isDebugModeEnabled());
        AppHarness.current.onBackPressed();
        AppHarness.settle();
        // Leaving the menu must hide it, so the later wait shows that the shake opened it again.
        assertFalse(AppHarness.shows("Config settings"));
        shake();
        AppHarness.waitFor("the debug menu", () -> AppHarness.shows("Config settings"));

        AppHarness.click("Debug mode");
        assertFalse(Prefs.getInstance().isDebugModeEnabled());
        AppHarness.current.onBackPressed();
        AppHarness.settle();
        Thread.sleep(3100); // one shake counts per three seconds
        // After the gap this shake counts, so the menu staying closed is due to debug mode being
        // off.
        shake();
        AppHarness.settle();
        assertFalse("a shake in a release build without debug mode", AppHarness.shows("Config settings"));
    }

    @Test
    public void overrideSetOnTheSettingsScreenIsWhatConfigReturnsAndIsCleared() throws Exception {
        start("https://www.shop.example/debug_config_settings");
        androidx.appcompat.widget.SearchView search = AppHarness.current.findViewById(R.id.search_view);
        // The search narrows the settings list to the one key, so its row is at the end of the
        // texts.
        search.setQuery("getAddressAutocompleteDelayMilliseconds", false);
        AppHarness.settle();
        // the app database's 300 stands over the getter's default 500
        java.util.List<String> row = AppHarness.texts();
        // lastIndexOf finds the row's key even when the query text also appears in the search
        // field.
        row = row.subList(row.lastIndexOf("getAddressAutocompleteDelayMilliseconds"), row.size());
        assertEquals(java.util.Arrays.asList("getAddressAutocompleteDelayMilliseconds", "Database", "300", "Save"), row);
        android.widget.EditText value = AppHarness.current.<com.veldevan.shop.ui.view.LuluEditText>findViewById(R.id.debug_config_value).getEditText();
        value.setText("250");
        AppHarness.click("Save");
        // Save writes the override, and Config returns it at once, before any restart.
        assertEquals(250L, Config.getInstance().getAddressAutocompleteDelayMilliseconds());

        // leaving the screen after a change restarts the app, the override kept
        Activity before = AppHarness.current;
        AppHarness.current.onBackPressed();
        // Activities are compared, since the restart creates a new MainNavActivity.
        AppHarness.waitFor("the restart to the main navigation", () -> AppHarness.current != before && AppHarness.current instanceof MainNavActivity);
        assertEquals(250L, Config.getInstance().getAddressAutocompleteDelayMilliseconds());
        // The override is cleared by hand so later tests in this JVM see the database value again.
        Prefs.getInstance().setConfigOverride(Config.Key.ADDRESS_AUTOCOMPLETE_DELAY_MILLISECONDS.getKeyString(), null);

        // the debug screen's terms-of-use date: an override set, then cleared
        AppHarness.startToMainNav("https://www.shop.example/debug", "United States $USD");
        // With no override the row reads null, and Future sets a date after now.
        AppHarness.click("Last updated terms of use date: null");
        pick("Future");
        assertTrue(Config.getInstance().getLastUpdatedTermsOfUse().after(new java.util.Date()));
        // The row's text now holds the chosen date, so the row is found by its prefix instead of
        // its full text.
        AppHarness.click(AppHarness.texts().stream().filter(t -> t.startsWith("Last updated terms of use date: 2")).findFirst().get());
        pick("null");
        assertEquals(null, Config.getInstance().getLastUpdatedTermsOfUse());
        assertTrue(AppHarness.shows("Last updated terms of use date: null"));
    }

    @Test
    public void switchingConfigurationRestartsToStartup() throws Exception {
        start("https://www.shop.example/debug");
        Activity before = AppHarness.current;
        Spinner environments = before.findViewById(R.id.status_spinner);
        // Selecting switches the configuration, which restarts the app at StartupActivity.
        environments.setSelection(1); // stage
        AppHarness.waitForActivity(StartupActivity.class);
        assertEquals("stage", Config.getInstance().getDefaultedConfigurationKey());
        // Debug mode stays on after the configuration switch.
        assertTrue(Prefs.getInstance().isDebugModeEnabled());
        // the data of the previous configuration is gone: the start asks again
        AppHarness.waitFor("the first start's questions", () -> AppHarness.shows("Continue"));
    }

    @Test
    public void networkCallsListShowsTheCallsTheAppMade() throws Exception {
        start("https://www.shop.example/debug");
        AppHarness.click("Network calls");
        AppHarness.settle();
        // one row per kind of call: the start's database download with its result, login not called
        java.util.List<String> rows = AppHarness.texts();
        // Each row's result is the text that follows its name in the screen's texts.
        String download = rows.get(rows.indexOf("db_update") + 1);
        assertTrue(download, download.startsWith("full replacement version 0 to"));
        assertEquals("Not called", rows.get(rows.indexOf("login") + 1));
    }
}
