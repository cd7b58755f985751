/*
 * Opens four web routes in turn from the started app. For each, it checks that the shown WebView
 * loaded the URL that Config gives, that the URL never appears as text, and that the title string
 * appears where one is expected. Each row of the table holds the route, the expected URL and the
 * title or null. After each check the /close route shuts the page, and uncover runs before the
 * next route opens.
 */
package com.veldevan.shop.ui.fragment;

import android.webkit.WebView;

import com.veldevan.shop.harness.AccountSteps;
import com.veldevan.shop.harness.AppHarness;
import com.veldevan.shop.model.Config;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 20: the web pages (privacy, terms of use, return policy, shipping help) open their URLs under their titles. */
@RunWith(RobolectricTestRunner.class)
public class WebPagesJobTest {

    @Test
    public void webPagesOpenTheirUrls() throws Exception {
        AccountSteps.startApp();
        Config config = Config.getInstance();
        // The terms URL is built from the web app base URL plus a path string resource, while the
        // other URLs come whole from Config.
        String[][] pages = {
                {"/privacy_policy", config.getPrivacyPolicyUrl(), AppHarness.current.getString(com.veldevan.shop.R.string.privacy_policy_text)},
                {"/terms_of_use", config.getWebAppBaseUrl() + AppHarness.current.getString(com.veldevan.shop.R.string.path_terms_of_use_app), AppHarness.current.getString(com.veldevan.shop.R.string.terms_and_conditions_title)},
                {"/return_policy", config.getReturnPolicyUrl(), null},
                {"/shipping_help", config.getShippingHelpUrl(), null},
        };
        for (String[] page : pages) {
            AccountSteps.open(AccountSteps.route(page[0]));
            AppHarness.uncover();
            WebView web = AppHarness.shownWebView();
            assertEquals(page[0], page[1], shadowOf(web).getLastLoadedUrl());
            // the page is headed by its title, if it has one, and never by its URL
            assertFalse(AppHarness.texts().toString(), AppHarness.shows(page[1]));
            assertTrue(AppHarness.texts().toString(), page[2] == null || AppHarness.shows(page[2]));
            AccountSteps.open(AccountSteps.route("/close"));
            AppHarness.uncover();
        }
    }
}
