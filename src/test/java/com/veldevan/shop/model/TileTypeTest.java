/*
 * Checks how a tile's kind is resolved. TileType.get matches raw type and variant by exact case,
 * parse trims its input, and an unknown name gives null. A region database is built from the SQL
 * script, extra tile and alias rows are added to it, and a ModelContext over that database is set
 * into the Model singleton by reflection. An alias row sends one type and variant to another kind,
 * so heroCard resolves to PortraitHeroCard, and infoCardV2 with variant dark resolves to InfoCard.
 */
package com.veldevan.shop.model;

import com.veldevan.kernel.SqliteDB;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

/** A tile row's kind: by its raw type and variant, through an alias of another name, or none for an unknown type. */
@RunWith(RobolectricTestRunner.class)
public class TileTypeTest {

    @Test
    public void rawTypesVariantsAliasesAndUnknownTypes() throws Exception {
        assertSame(TileType.Carousel, TileType.get("carousel", "wide"));
        // The capitalised raw type gives null, so get compares names by exact case.
        assertNull(TileType.get("Carousel", null));
        assertSame(TileType.Grid, TileType.parse(" grid "));
        assertNull(TileType.parse("hologram"));

        SqliteDB region = new SqliteDB("region", new File(RuntimeEnvironment.getApplication().getFilesDir(), "region.sqlite"), null);
        region.open();
        // The script must run first, because the inserts below go into its tile and
        // tile_type_alias tables.
        region.executeScript(new String(Files.readAllBytes(new File("stubs/data/region_en_US.sql").toPath()), "UTF-8"));
        region.executeScript("INSERT INTO tile (uid, tile_type, variant) VALUES ('t-old', 'heroCard', NULL);\n"
                + "INSERT INTO tile (uid, tile_type, variant) VALUES ('t-new', 'infoCardV2', 'dark');\n"
                + "INSERT INTO tile (uid, tile_type, variant) VALUES ('t-unknown', 'hologram', NULL);\n"
                + "INSERT INTO tile_type_alias VALUES ('a1', 'portraitHeroCard', '', 'heroCard', '');\n"
                + "INSERT INTO tile_type_alias VALUES ('a2', 'infoCardV2', 'dark', 'infoCard', '');\n");
        ModelContext context = new ModelContext("en_US", null, null, region, null, null);
        // Model's private context field is replaced so that code reading the model's current
        // context sees this database as well.
        Field current = Model.class.getDeclaredField("context");
        current.setAccessible(true);
        current.set(Model.getInstance(), context);

        // home-categories comes from the script's own rows, with no alias involved.
        assertSame(TileType.Carousel, new Tile(context, "home-categories", DataObjectSource.Static).tileType());
        assertSame(TileType.PortraitHeroCard, new Tile(context, "t-old", DataObjectSource.Static).tileType());
        assertSame(TileType.InfoCard, new Tile(context, "t-new", DataObjectSource.Static).tileType());
        // hologram has neither a kind nor an alias, so the tile has no type.
        assertNull(new Tile(context, "t-unknown", DataObjectSource.Static).tileType());
    }
}
