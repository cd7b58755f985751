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

/** Job 22: a tapped push notification starts the app over, into the screen of its URL. */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationJobTest {

    @Test
    public void tappedNotificationOpensItsUrl() throws Exception {
        AppHarness.startToMainNav(null, "United States $USD");
        android.app.Activity home = AppHarness.current;

        // the push SDK asks the app for the intent of a received message and fires it on a tap
        PendingIntent tap = UserNotificationService.Companion.getPendingIntent(RuntimeEnvironment.getApplication(),
                RuntimeEnvironment.getApplication(), new NotificationMessage("New settings", "https://www.shop.example/debug"));
        tap.send();
        AppHarness.waitForActivity(StartupActivity.class);
        assertEquals("https://www.shop.example/debug", AppHarness.current.getIntent().getDataString());
        AppHarness.waitFor("the notification's screen", () -> AppHarness.current instanceof MainNavActivity && AppHarness.current != home
                && AppHarness.shows("Config settings"));
    }
}
