/*
 * Tests deep links across the app's start. A product link given at launch is kept through the
 * rooted-device warning and the region pick, then opens ProductFragment for that product in the
 * main container. A link with no matching screen shows an alert. A marketing-domain link is handed
 * to an outside browser, which is checked through the intents AppHarness records in outside. The
 * second test registers two browsers, turns the chooser and activity checks on, and expects the
 * view intent to go out with no fixed package.
 */
package com.veldevan.shop.service;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.veldevan.shop.R;
import com.veldevan.shop.harness.AppHarness;
import com.veldevan.shop.ui.activity.MainNavActivity;
import com.veldevan.shop.ui.activity.StartupActivity;
import com.veldevan.shop.ui.fragment.BaseFragment;
import com.veldevan.shop.ui.fragment.ProductFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** A link that opens the app opens its screen once the start is done; a link the app can't open tells so; a marketing link opens in the browser. */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkServiceTest {

    @Test
    public void linkOpensItsScreen() throws Exception {
        AppHarness.launch("https://www.shop.example/product?product=prod1001");
        AppHarness.waitFor("the rooted device warning", () -> AppHarness.shows("Continue"));
        AppHarness.click("Continue");
        AppHarness.waitFor("the region pick", () -> AppHarness.shows("United States $USD"));
        AppHarness.click("United States $USD");
        AppHarness.click("Continue");
        AppHarness.waitFor("the product", () -> shown() instanceof ProductFragment && AppHarness.shows("Add to bag"));
        // The route keeps the link's product query value, prod1001.
        assertEquals("prod1001", ((BaseFragment) shown()).getRoute().getProduct());

        // Starting through StartupActivity sends this link down the same start path as a fresh
        // launch.
        AppHarness.launch(StartupActivity.class, "https://www.shop.example/no_such_screen");
        AppHarness.waitFor("the invalid link alert", () -> AppHarness.dialogShows("Sorry, this link could not be opened in the app."));

        // a marketing link of a listed domain names no screen: the device's browser opens it
        ComponentName browser = new ComponentName("com.android.browser", "com.android.browser.BrowserActivity");
        // An ACTION_VIEW filter with the default category and the http scheme is what lets the
        // package manager list this browser for web intents.
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        shadowOf(AppHarness.current.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(AppHarness.current.getPackageManager()).addIntentFilterForActivity(browser, web);
        AppHarness.launch("https://links.veldevan.com/summer-sale");
        // The intent must carry the link unchanged and target the browser package directly.
        AppHarness.waitFor("the browser", () -> AppHarness.outside.stream().anyMatch(intent -> Intent.ACTION_VIEW.equals(intent.getAction())
                && "https://links.veldevan.com/summer-sale".equals(intent.getDataString()) && "com.android.browser".equals(intent.getPackage())));
    }

    @Test
    public void marketingLinkOpensWithSeveralBrowsersAndNoDefault() throws Exception {
        AppHarness.startToMainNav();
        // two browsers, none set as default: the device resolves a web link to its chooser
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        // Both schemes are added because the link itself is https.
        web.addDataScheme("https");
        for (String name : new String[] {"com.android.browser", "org.example.browser"}) {
            ComponentName browser = new ComponentName(name, name + ".BrowserActivity");
            shadowOf(AppHarness.current.getPackageManager()).addActivityIfNotPresent(browser);
            shadowOf(AppHarness.current.getPackageManager()).addIntentFilterForActivity(browser, web);
        }
        // With the chooser on, no single browser is the resolved default.
        shadowOf(AppHarness.current.getPackageManager()).setShouldShowActivityChooser(true);
        // as on a device, an intent that no activity answers is not started
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        AppHarness.launch("https://links.veldevan.com/summer-sale");
        // No package is checked here, because with two browsers and no default none is fixed.
        AppHarness.waitFor("the browser", () -> AppHarness.outside.stream().anyMatch(intent -> Intent.ACTION_VIEW.equals(intent.getAction())
                && "https://links.veldevan.com/summer-sale".equals(intent.getDataString())));
    }

    private static Object shown() {
        // Only MainNavActivity hosts main_container, so any other activity gives null and the
        // instanceof checks stay false while waiting.
        return AppHarness.current instanceof MainNavActivity ? AppHarness.current.getFragmentManager().findFragmentById(R.id.main_container) : null;
    }
}
