/*
 * Taps a push notification while the app is on its main screen. The pending intent that the app
 * builds for a message is sent. The started activity is checked to be StartupActivity carrying the
 * message URL. The wait ends when a new MainNavActivity shows the screen for that URL.
 */
package com.veldevan.shop.service;

import android.app.PendingIntent;

import com.salesforce.marketingcloud.notifications.NotificationMessage;
import com.veldevan.shop.harness.AppHarness;
import com.veldevan.shop.ui.activity.MainNavActivity;
import com.veldevan.shop.ui.activity.StartupActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Job 22: a tapped push notification starts the app over, into the screen of its URL. */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationJobTest {

    @Test
    public void tappedNotificationOpensItsUrl() throws Exception {
        AppHarness.startToMainNav(null, "United States $USD");
        // Kept to tell the new main activity apart from the one that was showing before the tap.
        android.app.Activity home = AppHarness.current;

        // the push SDK asks the app for the intent of a received message and fires it on a tap
        PendingIntent tap = UserNotificationService.Companion.getPendingIntent(RuntimeEnvironment.getApplication(),
                RuntimeEnvironment.getApplication(), new NotificationMessage("New settings", "https://www.shop.example/debug"));
        tap.send();
        // looked at before the looper runs: the start can be over within one pump
        android.content.Intent start = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        // The tap starts over from StartupActivity instead of going into the running main screen.
        assertEquals(StartupActivity.class.getName(), start.getComponent().getClassName());
        assertEquals("https://www.shop.example/debug", start.getDataString());
        // home must differ, because the same activity showing the screen would mean the start had
        // been skipped.
        AppHarness.waitFor("the notification's screen", () -> AppHarness.current instanceof MainNavActivity && AppHarness.current != home
                && AppHarness.shows("Config settings"));
    }
}
