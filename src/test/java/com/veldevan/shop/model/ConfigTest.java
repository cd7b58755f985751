/*
 * Exercises Config's lookup order and key naming against real SQLite files built from seed
 * scripts. The first test wires one ModelContext into both Model (by reflection) and Config, then
 * reads settings while adding and removing Prefs overrides. The second test walks every public
 * getter by reflection and proves that an override on its Key changes what it returns. Config and
 * Prefs are shared singletons, so each override is removed again before the next read.
 */
package com.veldevan.shop.model;

import com.veldevan.kernel.Currency;
import com.veldevan.kernel.SqliteDB;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import static java.lang.reflect.Modifier.isPublic;
import static java.lang.reflect.Modifier.isStatic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** Where a setting comes from (override, region then app database, zone, default) and how keys are named. */
@RunWith(RobolectricTestRunner.class)
public class ConfigTest {

    private final Config config = Config.getInstance();
    private final Prefs prefs = Prefs.getInstance();

    /** Override, then the region database (its zone row for the region's country first), then the app database, then the default. */
    @Test
    public void overrideThenDatabasesThenDefault() throws Exception {
        SqliteDB app = seeded("app");
        SqliteDB region = seeded("region_fr_CA");
        region.execute("INSERT INTO config (uid, value) VALUES (?, ?)", "http_request_max_retry_attempts", "4");
        region.execute("INSERT INTO config (uid, value) VALUES (?, ?)", "http_request_min_retry_wait_time_milliseconds", "250");
        // Zone rows outrank the region's plain value: with the region fr_CA the CA row wins, so
        // the minimum wait reads 300 rather than 250 or the US row's 100.
        region.execute("INSERT INTO config_zone (config_uid, zone_uid, value) VALUES (?, ?, ?)", "http_request_min_retry_wait_time_milliseconds", "US", "100");
        region.execute("INSERT INTO config_zone (config_uid, zone_uid, value) VALUES (?, ?, ?)", "http_request_min_retry_wait_time_milliseconds", "CA", "300");
        prefs.setSelectedRegionUid("fr_CA");
        ModelContext context = new ModelContext("fr_CA", null, app, region, null, null);
        // the selected region (whose country is the zone) is found through the Model's context
        java.lang.reflect.Field current = Model.class.getDeclaredField("context");
        current.setAccessible(true);
        current.set(Model.getInstance(), context);
        config.setModelContext(context);

        Method delay = Config.class.getMethod("getAddressAutocompleteDelayMilliseconds");
        prefs.setConfigOverride("address_autocomplete_delay_milliseconds", "900");
        assertEquals(900L, config.getAddressAutocompleteDelayMilliseconds());
        assertEquals(Config.Source.Override, config.source(delay));
        prefs.removeConfigOverride("address_autocomplete_delay_milliseconds");
        // With the override gone, the value falls through to the seeded databases.
        assertEquals(300L, config.getAddressAutocompleteDelayMilliseconds());
        assertEquals(Config.Source.Database, config.source(delay));
        assertEquals(4, config.getHttpRequestMaxRetryAttempts());
        assertEquals(300, config.getHttpRequestMinRetryWaitTimeMilliseconds());
        assertEquals(2000, config.getHttpRequestMaxRetryWaitTimeMilliseconds());
        // Source.Default shows no database holds this key, so the 0 comes from the default.
        assertEquals(0L, config.getEisThrottleSeconds());
        assertEquals(Config.Source.Default, config.source(Config.class.getMethod("getEisThrottleSeconds")));
        // Without a context the region database is no longer read, so the retry count drops from
        // the region's 4 to 3.
        config.setModelContext(null);
        assertEquals(3, config.getHttpRequestMaxRetryAttempts());
    }

    /** The debug screen overrides a getter through Key.fromMethod: each setting's getter must read that key. */
    @Test
    public void everyGetterReadsItsOwnKey() throws Exception {
        // fromKeyString matches only the lower-case key string and fromString only the enum
        // constant's name; each returns null when nothing matches.
        assertSame(Config.Key.BOPIS_ENABLED, Config.Key.fromKeyString("bopis_enabled"));
        assertNull(Config.Key.fromKeyString("BOPIS_ENABLED"));
        assertSame(Config.Key.BOPIS_ENABLED, Config.Key.fromString("BOPIS_ENABLED"));
        assertNull(Config.Key.fromString("no_such_key"));
        List<String> wrong = new ArrayList<>();
        for (Method getter : Config.class.getDeclaredMethods()) {
            String name = getter.getName();
            // Only public, non-static, parameterless get/is methods count as setting getters.
            if (isStatic(getter.getModifiers()) || !isPublic(getter.getModifiers())
                    || getter.getParameterTypes().length > 0 || !(name.startsWith("get") || name.startsWith("is"))) {
                continue;
            }
            Config.Key key = Config.Key.fromMethod(getter);
            if (key == null) {
                // getDefaultedConfigurationKey is the one getter allowed to have no Key.
                if (!name.equals("getDefaultedConfigurationKey")) {
                    wrong.add(name + " has no key");
                }
                continue;
            }
            Object before = getter.invoke(config);
            // The result changes only if the getter really reads this key; the override is dropped
            // straight after so later getters see the databases again.
            prefs.setConfigOverride(key.getKeyString(), probe(getter.getReturnType(), before));
            Object after = getter.invoke(config);
            prefs.removeConfigOverride(key.getKeyString());
            // Comparing string forms lets booleans, numbers, Currency, dates and JSON be compared
            // without knowing their types.
            if (Objects.equals(String.valueOf(before), String.valueOf(after))) {
                wrong.add(name + " ignores " + key.getKeyString() + " (" + before + ")");
            }
        }
        assertTrue(String.join("\n", wrong), wrong.isEmpty());
    }

    /**
     * Builds an override string for the getter's return type: a boolean is flipped (null counts as
     * false, so it gives true), numbers and Currency get 7, a Date gets a fixed ISO-8601 instant,
     * a JsonObject a one-field object, and anything else a one-element JSON array.
     */
    private static String probe(Class<?> type, Object current) {
        if (type == boolean.class || type == Boolean.class) return String.valueOf(!Boolean.TRUE.equals(current));
        if (type == int.class || type == long.class || type == Integer.class || type == Long.class || type == Currency.class) return "7";
        if (type == String.class) return "probe";
        if (type == java.util.Date.class) return "2030-01-31T00:00:00Z";
        if (type == com.google.gson.JsonObject.class) return "{\"probe\":1}";
        return "[\"7\"]";
    }

    /** A database made from the mobile API stand-in's seed. */
    private static SqliteDB seeded(String seed) throws Exception {
        // Each seed gets its own file in the app's files directory, opened with a null key; the
        // {stub} placeholder in the script is replaced by the loopback address.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), seed + ".sqlite");
        SqliteDB db = new SqliteDB(seed, file, null);
        db.open();
        db.executeScript(new String(Files.readAllBytes(new File("stubs/data/" + seed + ".sql").toPath()), "UTF-8").replace("{stub}", "http://127.0.0.1"));
        return db;
    }
}
