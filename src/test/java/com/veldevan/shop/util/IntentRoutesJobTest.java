package com.veldevan.shop.util;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.veldevan.shop.Controller;
import com.veldevan.shop.Route;
import com.veldevan.shop.harness.AccountSteps;
import com.veldevan.shop.harness.AppHarness;
import com.veldevan.shop.ui.activity.BaseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 20: the routes that leave the app start the device's text message and email (feedback with its choice). */
@RunWith(RobolectricTestRunner.class)
public class IntentRoutesJobTest {

    @Test
    public void smsEmailAndFeedbackIntents() throws Exception {
        AccountSteps.startApp();
        // The device is given telephony before the text message route.
        shadowOf(AppHarness.current.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);

        AppHarness.outside.clear();
        // phone_number becomes the smsto: data, and message becomes the sms_body extra.
        open("shop://x/sms?phone_number=4155550101&message=Hello");
        Intent sms = AppHarness.outside.get(0);
        assertEquals("smsto:4155550101", sms.getDataString());
        assertEquals("Hello", sms.getStringExtra("sms_body"));

        open("shop://x/email?email=help@shop.example&subject=Order");
        Intent email = AppHarness.outside.get(1);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto:help@shop.example", email.getDataString());
        assertEquals("Order", email.getStringExtra(Intent.EXTRA_SUBJECT));

        // The comma-separated choices become the dialog's list items, Bug at 0 and Idea at 1.
        open("shop://x/send_feedback?feedback_choices=Bug,Idea");
        // the second choice tapped in the list
        android.widget.ListView choices = ((android.app.AlertDialog) AppHarness.dialog()).getListView();
        assertEquals("Idea", choices.getAdapter().getItem(1).toString());
        // Passes the row view, position 1 and id 1, which acts as a tap on Idea.
        choices.performItemClick(choices.getChildAt(1), 1, 1);
        // Lets the click's work run before the third intent is read.
        AppHarness.pump();
        Intent feedback = AppHarness.outside.get(2);
        // Feedback goes to the support address from the app's strings.
        assertEquals("mailto:" + AppHarness.current.getString(com.veldevan.shop.R.string.support_email), feedback.getDataString());
        // The body carries an app version line.
        assertTrue(feedback.getStringExtra(Intent.EXTRA_TEXT), feedback.getStringExtra(Intent.EXTRA_TEXT).contains("App version: "));
    }

    private static void open(String link) throws Exception {
        // Each route carries the current activity as its calling context and is settled
        // afterwards, so the intent is recorded before the test reads it.
        Controller.getInstance().handleRoute(new Route(Uri.parse(link), new CallingContext((BaseActivity) AppHarness.current)));
        AppHarness.settle();
    }
}
