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
        AppHarness.startToMainNav(link, "United States $USD");
    }

    private static void shake() {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
                .setValues(new float[] {20f, 15f, 10f})
                .setTimestamp(System.nanoTime())
                .build());
        AppHarness.pump();
    }

    @Test
    public void shakeOpensTheDebugMenuWhileDebugModeIsOn() throws Exception {
        start("https://www.shop.example/debug");
        AppHarness.click("Debug mode");
        assertTrue(Prefs.getInstance().isDebugModeEnabled());
        AppHarness.current.onBackPressed();
        AppHarness.settle();
        assertFalse(AppHarness.shows("Config settings"));
        shake();
        AppHarness.waitFor("the debug menu", () -> AppHarness.shows("Config settings"));

        AppHarness.click("Debug mode");
        assertFalse(Prefs.getInstance().isDebugModeEnabled());
        AppHarness.current.onBackPressed();
        AppHarness.settle();
        Thread.sleep(3100); // one shake counts per three seconds
        shake();
        AppHarness.settle();
        assertFalse("a shake in a release build without debug mode", AppHarness.shows("Config settings"));
    }

    @Test
    public void overrideSetOnTheSettingsScreenIsWhatConfigReturns() throws Exception {
        start("https://www.shop.example/debug_config_settings");
        assertEquals("", Config.getInstance().getMarTechBusinessUnit());
        androidx.appcompat.widget.SearchView search = AppHarness.current.findViewById(R.id.search_view);
        search.setQuery("getMarTechBusinessUnit", false);
        AppHarness.settle();
        assertTrue(AppHarness.shows("getMarTechBusinessUnit"));
        assertTrue(AppHarness.shows("Default"));
        android.widget.EditText value = AppHarness.current.<com.veldevan.shop.ui.view.LuluEditText>findViewById(R.id.debug_config_value).getEditText();
        value.setText("apparel");
        AppHarness.click("Save");
        assertEquals("apparel", Config.getInstance().getMarTechBusinessUnit());

        // leaving the screen after a change restarts the app to its start, the override kept
        AppHarness.current.onBackPressed();
        AppHarness.waitForActivity(StartupActivity.class);
        assertEquals("apparel", Config.getInstance().getMarTechBusinessUnit());
    }

    @Test
    public void switchingConfigurationRestartsToStartup() throws Exception {
        start("https://www.shop.example/debug");
        Activity before = AppHarness.current;
        Spinner environments = before.findViewById(R.id.status_spinner);
        environments.setSelection(1); // stage
        AppHarness.waitForActivity(StartupActivity.class);
        assertEquals("stage", Config.getInstance().getDefaultedConfigurationKey());
        assertTrue(Prefs.getInstance().isDebugModeEnabled());
        // the data of the previous configuration is gone: the start asks again
        AppHarness.waitFor("the first start's questions", () -> AppHarness.shows("Continue"));
    }
}
