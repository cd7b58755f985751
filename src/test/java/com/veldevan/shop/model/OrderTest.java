/*
 * Builds a shopping bag on a seeded region database and a LocalDB, then checks how Order derives
 * its totals and how the add and remove routes change a line's quantity. Items, shipping methods
 * and gift cards are all attached to the bag's uid. Model's private context is replaced by
 * reflection, so code that looks it up through Model sees the same databases.
 */
package com.veldevan.shop.model;

import com.veldevan.kernel.Currency;
import com.veldevan.kernel.SqliteDB;
import com.veldevan.shop.Route;
import com.veldevan.shop.RouterService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The bag's totals from its lines, and the rules of a line's quantity. */
@RunWith(RobolectricTestRunner.class)
public class OrderTest {

    private ModelContext context;
    private Order bag;

    @Before
    public void openDatabases() throws Exception {
        SqliteDB region = new SqliteDB("region", new File(RuntimeEnvironment.getApplication().getFilesDir(), "region.sqlite"), null);
        region.open();
        region.executeScript(new String(Files.readAllBytes(new File("stubs/data/region_en_US.sql").toPath()), "UTF-8"));
        context = new ModelContext("en_US", null, null, region, null, new LocalDB("u1", new DataObject(null, "", DataObjectSource.Static)));
        Field current = Model.class.getDeclaredField("context");
        current.setAccessible(true);
        current.set(Model.getInstance(), context);
        // getCurrentBag is called only once Model's context points at these databases.
        bag = new Order(context, "", null).getCurrentBag();
    }

    @Test
    public void totalsFromLinesDiscountTaxShippingAndGiftCards() {
        // Subtotal 92: p1 gives 2 times 20 = 40, p2 is on sale at 25 instead of 30, and p3's
        // amount of 27 replaces 3 times 10 = 30.
        line("p1", 2, usd(20), null, null);
        line("p2", 1, usd(30), usd(25), null);
        line("p3", 3, usd(10), null, usd(27));
        assertEquals(usd(92), bag.getSubtotalPrice());
        assertEquals(6, bag.getTotalQuantity());

        // The total asserted below works out as 92 - 5 + 4.80 + 8 shipping = 99.80, which is
        // 998000 in ten-thousandths.
        bag.updateFromSnapshot(null, null, null, null, null, null, null, null, null, null, null, null, false, null, null, null,
                true, false, usd(5), null, null, new Currency(48000), null, "USD", null, null, null, null);
        OrderShippingMethod.create(bag).createForKey(bag.getUid(), "ground").update("Ground", usd(8), null, null, null, null, null, new Date(), true, null);
        OrderSelectedShippingMethod.create(bag).createByOrderUid(bag.getUid()).update("ground", null, "network", new ArrayList<>(), new Date(), true, null);
        assertEquals(new Currency(998000), bag.getTotalPrice());

        // A 50 card leaves 99.80 - 50 = 49.80 due; the next 60 card exceeds the total, and the
        // amount due stops at 0 rather than going negative.
        giftCard(usd(50));
        assertEquals(new Currency(498000), bag.getAmountDue());
        assertFalse(bag.isFullyCoveredByGiftCards());
        giftCard(usd(60));
        assertEquals(usd(0), bag.getAmountDue());
        assertTrue(bag.isFullyCoveredByGiftCards());
    }

    @Test
    public void quantityCappedOnAddClampedOnRemoveServerZeroDeletes() {
        // Caps a line at 3 for this test through a config override.
        Prefs.getInstance().setConfigOverride("shopping_bag_max_item_quantity", "3");
        add("/add_to_bag", 2);
        OrderItem item = new OrderItem(bag).find(bag.getUid(), "prod1001", "prod1001-0001-2", OrderType.Default);
        assertEquals(2, item.getQuantity());
        assertFalse(item.isSynced());
        // 2 + 2 would pass the cap of 3, so this add leaves the line at 2 instead of raising it to
        // 3.
        add("/add_to_bag", 2);
        assertEquals(2, item.getQuantity());
        // Two adds without a quantity end at 3, the cap, and go no higher.
        add("/add_to_bag", null);
        add("/add_to_bag", null);
        assertEquals(3, item.getQuantity());
        // Removing 5 from 3 stops at 0 instead of going negative.
        add("/remove_from_bag", 5);
        assertEquals(0, item.getQuantity());

        // A server update to quantity 1 keeps the line, so the same object is found; a server
        // update to 0 deletes it.
        item.updateQuantity("ci1", 1, "network", new ArrayList<>(), new Date(), true, null);
        assertEquals(item, new OrderItem(bag).find(bag.getUid(), "prod1001", "prod1001-0001-2", OrderType.Default));
        item.updateQuantity("ci1", 0, "network", new ArrayList<>(), new Date(), true, null);
        assertNull(new OrderItem(bag).find(bag.getUid(), "prod1001", "prod1001-0001-2", OrderType.Default));
    }

    private void add(String path, Integer quantity) {
        Route route = new Route(path, null);
        route.setProduct("prod1001");
        route.setSku("prod1001-0001-2");
        route.setQuantity(quantity);
        RouterService.getInstance().resolveHandler(route).handle(route);
    }

    /**
     * Each line uses its product uid plus "-1" as the sku; the sale flag is set exactly when a
     * sale price is given.
     */
    private void line(String product, int quantity, Currency list, Currency sale, Currency amount) {
        new OrderItem(bag).create(bag.getUid(), product, product + "-1", OrderType.Default, null, null)
                .update(null, quantity, quantity, product, null, null, null, list, false, false, sale != null, sale, null, amount, "USD",
                        null, OrderType.Default, null, "network", new ArrayList<>(), new Date(), null, true, null);
    }

    private void giftCard(Currency amount) {
        OrderGiftCard.create(bag).withOrderUid(bag.getUid()).updateFields(null, null, "6006491234567890", "7890", amount, amount,
                "network", new ArrayList<>(), new Date(), true, null);
    }

    /**
     * Currency counts ten-thousandths, so 20 dollars is 200000.
     */
    private static Currency usd(int dollars) {
        return new Currency(dollars * 10000L);
    }
}
