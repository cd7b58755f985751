/*
 * Fills the bag through in-app links, the routes a tile or button would follow, then reads the bag
 * screen. That screen shows totals priced by the commerce server, per-row quantity buttons found
 * by id, a discard prompt and discount codes. open returns whether the Controller handled a route,
 * which the limits test uses to detect a refused add.
 */
package com.veldevan.shop.ui.fragment;

import android.view.View;

import com.veldevan.shop.Controller;
import com.veldevan.shop.R;
import com.veldevan.shop.Route;
import com.veldevan.shop.harness.AppHarness;
import com.veldevan.shop.ui.activity.MainNavActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 12, the bag: add to ship and to pick up, change a quantity, remove, discount codes. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h1400dp")
public class ShoppingBagJobTest {

    static void startApp() throws Exception {
        AppHarness.startToMainNav();
    }

    /** Follows an in-app link, as a tile, button or marketing link of the app would. */
    static boolean open(String link) throws Exception {
        // The web host is prefixed so Route.parse gets a full link.
        boolean handled = Controller.getInstance().handleRoute(Route.parse("https://www.shop.example" + link, null));
        AppHarness.settle();
        // Settled before returning, so the caller sees the screen after the route's work has run.
        return handled;
    }

    /** The shown views of the top activity with the id, in screen order. */
    static List<View> views(int id) {
        // Walks the window depth first from the decor view, so index 0 is the first matching view
        // in screen order.
        List<View> found = new ArrayList<>();
        collect(AppHarness.current.getWindow().getDecorView(), id, found);
        return found;
    }

    private static void collect(View view, int id, List<View> found) {
        // A hidden view hides its children too, so the walk skips the whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view.getId() == id) found.add(view);
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), id, found);
        }
    }

    @Test
    public void bag() throws Exception {
        startApp();
        assertTrue(open("/add_to_bag?product=prod1001&sku=prod1001-0001-4"));
        assertTrue(open("/add_to_bopis_bag?product=prod1003&sku=prod1003-0002-4&store=1001"));
        open("/shopping_bag");
        // priced by the commerce server: 98.00 + 39.00 (on sale)
        AppHarness.waitFor("$137.00 USD", () -> AppHarness.shows("$137.00 USD"));
        // One increment button per row: the tee row first, the legging row second.
        List<View> more = views(R.id.wishlistIncrement);
        assertEquals(2, more.size());
        more.get(1).performClick(); // the legging, to 2
        AppHarness.settle();
        // The legging is the 98.00 item: 137.00 + 98.00 = 235.00.
        AppHarness.waitFor("$235.00 USD", () -> AppHarness.shows("$235.00 USD"));
        // Going from 1 asks whether to discard; pump lets the dialog show before Yes is tapped.
        views(R.id.wishlistDecrement).get(0).performClick(); // the tee, 1 to 0: discard?
        AppHarness.pump();
        AppHarness.click("Yes");
        AppHarness.settle();
        // Removing the 39.00 tee gives 235.00 - 39.00 = 196.00.
        AppHarness.waitFor("$196.00 USD", () -> AppHarness.shows("$196.00 USD"));
        // Only the legging row remains.
        assertEquals(1, views(R.id.wishlistIncrement).size());

        // An unknown code gets the server's rejection shown in the bag.
        open("/apply_discount_code?discount_code=NOPE");
        AppHarness.waitFor("This code does not apply to your bag.", () -> AppHarness.shows("This code does not apply to your bag."));
        open("/apply_discount_code?discount_code=SAVE10");
        // Remove appears for an applied code, and the earlier rejection must be gone.
        AppHarness.waitFor("the code applied", () -> AppHarness.shows("Remove") && !AppHarness.shows("This code does not apply to your bag."));
        AppHarness.screenshot(new File("target/bag.png"));
    }

    /** The bag's limits: the maximum quantity of an item, and one pickup store a bag. */
    @Test
    public void bagLimits() throws Exception {
        startApp();
        assertTrue(open("/add_to_bag?product=prod1001&sku=prod1001-0001-4&quantity=10"));
        // With ten of the SKU already in the bag, one more is refused: open returns false and the
        // maximum-quantity message shows.
        assertFalse(open("/add_to_bag?product=prod1001&sku=prod1001-0001-4"));
        assertTrue(AppHarness.shows("Maximum quantity reached"));
        AppHarness.click("OK");
        assertTrue(open("/add_to_bopis_bag?product=prod1003&sku=prod1003-0002-4&store=1001"));
        // A pickup item for store 1002 is refused while the bag holds a pickup item for store
        // 1001.
        assertFalse(open("/add_to_bopis_bag?product=prod1003&sku=prod1003-0002-6&store=1002"));
        assertTrue(AppHarness.texts().toString(), AppHarness.shows(
                "Your bag already holds items for pick up at another store. Items can be picked up from one store per order."));
    }
}
