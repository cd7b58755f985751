/*
 * Checks Route.parse on full links, bare paths, story links and unusable input. It then drives the
 * started app to show that the Controller refuses a secure screen when its route was parsed from a
 * link, but opens it when the route is built inside the app.
 */
package com.veldevan.shop;

import com.veldevan.shop.harness.AppHarness;
import com.veldevan.shop.ui.activity.BaseActivity;
import com.veldevan.shop.util.CallingContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Routes: parsing links into routes, and the router's refusal of secure screens from outside. */
@RunWith(RobolectricTestRunner.class)
public class RouteTest {

    @Test
    public void parseKnownUnknownStoryAndBadLinks() {
        // A full link with a scheme and host yields the declared product path and each query
        // parameter by name.
        Route product = Route.parse("https://www.shop.example/product?product=prod1001&color=0001", null);
        assertEquals(Route.Path.product, product.getPath());
        assertEquals("prod1001", product.getParams().get("product"));
        assertEquals("0001", product.getParams().get("color"));
        assertTrue(product.isSchemed());

        // an undeclared path with a query keeps its path and parameters; a story link names its story
        Route unknown = Route.parse("/unknown?a=1", null);
        assertEquals("/unknown", unknown.getPath());
        assertEquals("1", unknown.getParams().get("a"));
        assertEquals(Route.Path.story, Route.parse("https://www.shop.example/story/spring", null).getPath());

        // A link with another scheme parses to a route marked invalid, while empty text gives no
        // route at all.
        assertTrue(Route.parse("mailto:someone", null).isInvalidPath());
        assertNull(Route.parse("", null));
    }

    @Test
    public void storyLinkEndingInItsSlashOpensTheStoryRoute() {
        // A trailing slash with no story name still selects the story path.
        assertEquals(Route.Path.story, Route.parse("https://www.shop.example/story/", null).getPath());
    }

    @Test
    public void secureScreensOpenFromTheAppButNotFromOutsideLinks() throws Exception {
        AppHarness.startToMainNav();
        CallingContext context = new CallingContext((BaseActivity) AppHarness.current);
        String prompt = "Enter your email and we will send you a link to reset your password.";
        // Parsed from a link, the route is refused and handleRoute returns false.
        assertFalse(Controller.getInstance().handleRoute(Route.parse("https://www.shop.example/forgot_password", context)));
        // Settling first gives any screen the refused route might open time to appear, before
        // checking that it did not.
        AppHarness.settle();
        assertFalse(AppHarness.shows(prompt));
        // Built directly with a context, the same path counts as coming from the app and is
        // handled.
        assertTrue(Controller.getInstance().handleRoute(new Route("/forgot_password", context)));
        // The screen opens later on the main looper, so the test waits for its prompt.
        AppHarness.waitFor("the forgot password screen", () -> AppHarness.shows(prompt));
    }
}
