/*
 * Loads the seeded region database and runs Product.queryList with one DataObjectFilter and
 * DataObjectSort after another, comparing the uids in result order. An assortment made in the
 * local database and filled through ProductAssortmentProduct tests list membership and display
 * order. A second test adds a colour row to check a product's image lookup.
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
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The filters and sorts of a product list: a category and its subcategories, an assortment, a type, a search, uids and a limit. */
@RunWith(RobolectricTestRunner.class)
public class ProductListQueryTest {

    /**
     * Set at the start of filtersAndSorts and read by uids, so uids works only after that.
     */
    private Product products;

    @Test
    public void filtersAndSorts() throws Exception {
        SqliteDB region = new SqliteDB("region", new File(RuntimeEnvironment.getApplication().getFilesDir(), "region.sqlite"), null);
        region.open();
        region.executeScript(new String(Files.readAllBytes(new File("stubs/data/region_en_US.sql").toPath()), "UTF-8"));
        ModelContext context = new ModelContext("en_US", null, null, region, null, new LocalDB("u1", new DataObject(null, "", DataObjectSource.Static)));
        products = new Product(context, "", null);

        DataObjectFilter women = new DataObjectFilter();
        women.productCategoryUid = "women";
        // Price descending is the exact reverse of price ascending, while the default order
        // differs from both; by name descending, these four come in the same order as by price
        // descending.
        assertEquals(Arrays.asList("prod1003", "prod1001", "prod1002", "prod1004"), uids(women, DataObjectSort.SortName.Price, DataObjectSort.SortDirection.ASCENDING));
        assertEquals(Arrays.asList("prod1004", "prod1002", "prod1001", "prod1003"), uids(women, DataObjectSort.SortName.Price, DataObjectSort.SortDirection.DESCENDING));
        assertEquals(Arrays.asList("prod1003", "prod1001", "prod1004", "prod1002"), uids(women, DataObjectSort.SortName.Default, DataObjectSort.SortDirection.ASCENDING));
        assertEquals(Arrays.asList("prod1004", "prod1002", "prod1001", "prod1003"), uids(women, DataObjectSort.SortName.Name, DataObjectSort.SortDirection.DESCENDING));

        ProductAssortment assortment = new ProductAssortment(context, "", null).getOrCreate("a1", null, null);
        assortment.updateFields("New", null, 3, ProductAssortment.Origin.ProductList, null, null, null, null);
        String[] listed = {"prod2003", "prod1001", "prod9001"};
        for (int i = 0; i < listed.length; i++) {
            // Display orders 1, 2, 3 follow the array, which is why the default sort returns
            // listed unchanged.
            new ProductAssortmentProduct(assortment).getOrCreate(assortment.getUid(), listed[i]).setDisplayOrder(i + 1, null);
        }
        DataObjectFilter inAssortment = new DataObjectFilter();
        // The assortment filter goes through descriptionContains, set to the assortment's uid.
        inAssortment.descriptionContains = assortment.getUid();
        assertEquals(Arrays.asList(listed), uids(inAssortment, DataObjectSort.SortName.Default, DataObjectSort.SortDirection.ASCENDING));
        // prod9001 is in the assortment but fails the NORMAL type filter, leaving the other two in
        // display order.
        inAssortment.productType = ProductType.NORMAL;
        assertEquals(Arrays.asList("prod2003", "prod1001"), uids(inAssortment, DataObjectSort.SortName.Default, DataObjectSort.SortDirection.ASCENDING));

        DataObjectFilter search = new DataObjectFilter();
        // fileName carries the search text; the two products matching Tee come back sorted by
        // name.
        search.fileName = "Tee";
        assertEquals(Arrays.asList("prod1003", "prod2003"), uids(search, DataObjectSort.SortName.Name, DataObjectSort.SortDirection.ASCENDING));
        DataObjectFilter some = new DataObjectFilter();
        // keywords holds product uids: prod9002 does not come back, and the two that do are sorted
        // by price from high to low.
        some.keywords = Arrays.asList("prod2001", "prod9002", "prod1004");
        some.journeyStep = 2;
        assertEquals(Arrays.asList("prod1004", "prod2001"), uids(some, DataObjectSort.SortName.Price, DataObjectSort.SortDirection.DESCENDING));
    }

    /** A product whose first colour has no photo shows no image instead of crashing the list. */
    @Test
    public void firstColourWithoutImage() throws Exception {
        SqliteDB region = new SqliteDB("region", new File(RuntimeEnvironment.getApplication().getFilesDir(), "region.sqlite"), null);
        region.open();
        region.executeScript(new String(Files.readAllBytes(new File("stubs/data/region_en_US.sql").toPath()), "UTF-8"));
        // A colour at display_order 0 with no image rows, put ahead of prod1004's seeded colours.
        region.execute("INSERT INTO product_color (uid, product_uid, name, name_nocase, color_code, display_order) VALUES ('prod1004_9999', 'prod1004', 'Clay', 'clay', '9999', 0)");
        ModelContext context = new ModelContext("en_US", null, null, region, null, new LocalDB("u1", new DataObject(null, "", DataObjectSource.Static)));
        Product jacket = DataObjectKt.findByUidFor(new Product(context, "", null), "prod1004");
        // The image URL comes from the first colour, so it is null here rather than failing.
        assertNull(jacket.getImageUrl());
    }

    private List<String> uids(DataObjectFilter filter, DataObjectSort.SortName name, DataObjectSort.SortDirection direction) {
        List<String> uids = new ArrayList<>();
        // queryList is generic; the type witness makes each result a Product.
        for (Product product : products.<Product>queryList(filter, new DataObjectSort(name, direction))) {
            uids.add(product.getUid());
        }
        return uids;
    }
}
