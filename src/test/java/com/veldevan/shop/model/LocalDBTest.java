/*
 * Checks the local database layer through ModelContext. Each test makes a LocalDB under its own
 * user id and reads rows back through model classes such as ProductAssortment. Some tests also
 * pass a region SqliteDB filled from the stub region script, whose rows come back with the Static
 * source. Between a write and the next lookup the tests call clearCaches on the context. The tests
 * cover four things: local rows overlaying static ones, migration of an older local file, deleting
 * an assortment product with its colour links, and sorting trending searches before the configured
 * maximum.
 */
package com.veldevan.shop.model;

import com.veldevan.kernel.SqliteDB;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The local database: what it stores overrides the static rows; it brings an older file up to its schema. */
@RunWith(RobolectricTestRunner.class)
public class LocalDBTest {

    /**
     * Shared by every test here as the second LocalDB constructor argument: a Static-sourced
     * object with no context and an empty uid.
     */
    private final DataObject bearer = new DataObject(null, "", DataObjectSource.Static);

    @Test
    public void localRowsSavedFoundDeletedOverStaticOnes() throws Exception {
        // Kept in the Robolectric application's files directory and opened with a null key. It
        // gets the stub region script plus one static assortment with fusion id a1 named Static,
        // so the name tells which source answered.
        SqliteDB region = new SqliteDB("region", new File(RuntimeEnvironment.getApplication().getFilesDir(), "region.sqlite"), null);
        region.open();
        region.executeScript(new String(Files.readAllBytes(new File("stubs/data/region_en_US.sql").toPath()), "UTF-8"));
        region.execute("INSERT INTO product_assortment (uid, fusion_uid, name, timestamp) VALUES (?, ?, ?, ?)", "a1:::NULL:::NULL", "a1", "Static", "2024-01-01");
        // The region database goes in the fourth slot and the local database last; the other slots
        // stay null.
        ModelContext context = new ModelContext("en_US", null, null, region, null, new LocalDB("u1", bearer));
        ProductAssortment assortments = new ProductAssortment(context, "", null);

        ProductAssortment found = assortments.findByFusionId("a1", null, null);
        assertEquals(DataObjectSource.Static, found.getSource());
        assertEquals("Static", found.getName());

        // getOrCreate makes a local a1 row. The test expects updateFields, given the name Local,
        // an item count of 3 and the Search origin, to return true.
        ProductAssortment local = assortments.getOrCreate("a1", null, null);
        assertTrue(local.updateFields("Local", null, 3, ProductAssortment.Origin.Search, null, null, null, null));
        context.clearCaches();
        found = assortments.findByFusionId("a1", null, null);
        assertEquals(DataObjectSource.Local, found.getSource());
        assertEquals("Local", found.getName());
        // Only one assortment is listed, so the local row takes the place of the static row with
        // the same fusion id rather than being counted beside it.
        assertEquals(1, assortments.findAll(null).size());

        // Once the local row is deleted, the static row answers for a1 again; a2 is in neither
        // database, so its lookup gives null.
        found.delete();
        context.clearCaches();
        found = assortments.findByFusionId("a1", null, null);
        assertEquals(DataObjectSource.Static, found.getSource());
        assertEquals("Static", found.getName());
        assertNull(assortments.findByFusionId("a2", null, null));
    }

    /** A file from before the order type, the unfiltered assortment and the shipment item's sku columns. */
    @Test
    public void migratesAnOlderFile() throws Exception {
        // Opened only to learn the u2 file and its key. The file is then closed and deleted so an
        // old-schema file can be written at the same path, with the same key, for LocalDB to open
        // next.
        SqliteDB current = new LocalDB("u2", bearer).getDb();
        File file = current.getFile();
        current.close();
        assertTrue(file.delete());
        SqliteDB old = new SqliteDB("local_db", file, current.getKey());
        old.open();
        // The old shipment item refers to its order item by server uid ci1 and has no sku column;
        // order item ci1 carries sku s1. The old product_assortment has fusion_uid NOT NULL and a
        // two-part uid.
        old.executeScript("CREATE TABLE order_item (uid TEXT PRIMARY KEY, order_uid TEXT NOT NULL, product_uid TEXT NOT NULL, sku_uid TEXT NOT NULL,"
                + " quantity INTEGER NOT NULL DEFAULT 0, server_uid TEXT DEFAULT NULL, server_quantity INTEGER NOT NULL DEFAULT 0, name TEXT DEFAULT NULL,"
                + " color TEXT DEFAULT NULL, size TEXT DEFAULT NULL, image_url TEXT DEFAULT NULL, list_price INTEGER DEFAULT NULL, discounted BOOLEAN DEFAULT 0,"
                + " non_returnable BOOLEAN DEFAULT 0, on_sale BOOLEAN DEFAULT 0, sale_price INTEGER DEFAULT NULL, raw_total_price INTEGER DEFAULT NULL,"
                + " amount INTEGER DEFAULT NULL, currency_code TEXT DEFAULT NULL, ship_status TEXT DEFAULT NULL, timestamp TIME NOT NULL, synced BOOLEAN DEFAULT 0);\n"
                + "INSERT INTO order_item (uid, order_uid, product_uid, sku_uid, quantity, server_uid, timestamp) VALUES ('o1:::p1:::s1', 'o1', 'p1', 's1', 2, 'ci1', '2024-01-01');\n"
                + "CREATE TABLE order_shipment_item (uid TEXT PRIMARY KEY NOT NULL, order_shipment_uid TEXT NOT NULL, order_item_server_uid TEXT NOT NULL, quantity INTEGER NOT NULL DEFAULT 0);\n"
                + "INSERT INTO order_shipment_item (uid, order_shipment_uid, order_item_server_uid, quantity) VALUES ('si1', 'sh1', 'ci1', 2);\n"
                + "CREATE TABLE product_assortment (uid TEXT PRIMARY KEY, fusion_uid TEXT NOT NULL, cid TEXT DEFAULT NULL, name TEXT, timestamp DATE NOT NULL);\n"
                + "INSERT INTO product_assortment (uid, fusion_uid, name, timestamp) VALUES ('a1:::NULL', 'a1', 'Old', '2024-01-01');\n");
        old.close();

        // Reopening u2 meets the old file; the assertions below expect it brought up to the
        // current schema.
        LocalDB local = new LocalDB("u2", bearer);
        SqliteDB db = local.getDb();
        ModelContext context = new ModelContext("en_US", null, null, null, null, local);
        // The sku is carried across from the order item: shipment item si1 points to server uid
        // ci1, whose order item has sku s1.
        assertEquals("s1", db.queryString("SELECT sku_uid FROM order_shipment_item WHERE uid = ?", "si1"));
        assertEquals("uid,order_shipment_uid,quantity,sku_uid", db.queryString("SELECT group_concat(name) FROM pragma_table_info('order_shipment_item')"));
        ProductAssortment assortment = new ProductAssortment(context, "", null).findByFusionId("a1", null, null);
        assertEquals("Old", assortment.getName());
        // Item count 7, read back after the cache is cleared, shows the migrated table can store
        // it.
        assortment.updateFields("Old", null, 7, ProductAssortment.Origin.ProductList, null, null, null, null);
        context.clearCaches();
        assertEquals(Integer.valueOf(7), new ProductAssortment(context, "", null).findByFusionId("a1", null, null).getItemCount());
        assertFalse(db.isColumnNotNull("fusion_uid", "product_assortment"));
    }

    /** Deleting a product from an assortment deletes its colour links there, and only those. */
    @Test
    public void assortmentProductDeletedWithItsColours() {
        LocalDB local = new LocalDB("u3", bearer);
        ModelContext context = new ModelContext("en_US", null, null, null, null, local);
        ProductAssortmentProductColor colours = new ProductAssortmentProductColor(context, "", null);
        colours.getOrCreate("a1", "p1", "c1").setDisplayOrder(1, null);
        colours.getOrCreate("a1", "p2", "c2").setDisplayOrder(1, null);
        ProductAssortmentProduct product = new ProductAssortmentProduct(context, "", null).getOrCreate("a1", "p1");
        product.setDisplayOrder(1, null);
        product.delete();
        // Only p2's link is left, so deleting product a1/p1 removed the a1/p1/c1 colour link and
        // nothing of p2.
        assertEquals("a1:::p2:::c2", local.getDb().queryString("SELECT group_concat(uid) FROM product_assortment_product_color"));
    }

    /** A style colour's care links are listed from the static rows. */
    @Test
    public void careLinksOfAStyleColour() throws Exception {
        SqliteDB region = new SqliteDB("region", new File(RuntimeEnvironment.getApplication().getFilesDir(), "region.sqlite"), null);
        region.open();
        region.executeScript(new String(Files.readAllBytes(new File("stubs/data/region_en_US.sql").toPath()), "UTF-8"));
        ModelContext context = new ModelContext("en_US", null, null, region, null, new LocalDB("u4", bearer));
        DataObjectFilter filter = new DataObjectFilter();
        filter.productStyleColorUid = "style1001_0001";
        // The filter limits the static care rows to style colour style1001_0001; the stub region
        // data is expected to hold three of them.
        assertEquals(3, new ProductStyleColorProductCare(new DataObject(context, "")).queryList(filter, null).size());
    }

    /** Trending searches come in the order asked for, so past the maximum the newest are kept. */
    @Test
    public void trendingSearchesSortedBeforeTheLimit() {
        // The maximum is set to 2 while three searches are stored, so one must be dropped.
        String maximum = Config.Key.MAXIMUM_TRENDING_SEARCH_RESULTS.getKeyString();
        Prefs.getInstance().setConfigOverride(maximum, "2");
        LocalDB local = new LocalDB("u5", bearer);
        String[] saved = {"b", "a", "c"};
        long[] days = {2, 1, 3};
        for (int i = 0; i < saved.length; i++) {
            // Each timestamp is that many days after the epoch: b on day 2, a on day 1, c on day
            // 3.
            local.getDb().execute("INSERT INTO trending_search (uid, title, timestamp) VALUES (?, ?, ?)", saved[i], saved[i], new Date(days[i] * 86400000L));
        }
        ModelContext context = new ModelContext("en_US", null, null, null, null, local);
        List<String> uids = new ArrayList<>();
        for (TrendingSearch search : new TrendingSearch(context, "", null).<TrendingSearch>queryList(null, new DataObjectSort(DataObjectSort.SortName.Default, DataObjectSort.SortDirection.DESCENDING))) {
            uids.add(search.getUid());
        }
        // Removed before the assertion so a failure does not leave the maximum at 2 in the shared
        // Prefs for later tests.
        Prefs.getInstance().removeConfigOverride(maximum);
        // Descending by timestamp gives c, b, a, and the maximum of 2 then keeps c and b.
        assertEquals(Arrays.asList("c", "b"), uids);
    }
}
