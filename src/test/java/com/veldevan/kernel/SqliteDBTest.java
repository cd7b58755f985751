/*
 * Exercises SqliteDB against real files in the app's files directory: opening with or without a
 * key, binding parameters, the database's own SQL functions, rolling back a transaction, attaching
 * a second database for a join, and recovering from a corrupt file. setUp installs
 * TestKernelServices before SqliteDB.initialize, so every AppError the database reports lands in
 * services.reported. The corruption tests read its last entry.
 */
package com.veldevan.kernel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SqliteDBTest {
    /**
     * Collects the errors SqliteDB reports during the test.
     */
    private TestKernelServices services;
    private File dir;

    @Before
    public void setUp() {
        services = TestKernelServices.install();
        Application app = RuntimeEnvironment.getApplication();
        // Runs before any SqliteDB in the test is built or opened.
        SqliteDB.initialize(app);
        dir = app.getFilesDir();
    }

    @Test
    public void storesQueriesAndRunsTheLibraryFunctions() {
        SqliteDB db = new SqliteDB("app", new File(dir, "app.db"), "secret");
        assertTrue(db.open());
        assertTrue(db.execute("CREATE TABLE region (uid TEXT, name TEXT, app_version TEXT)"));
        // The values bind to the question marks in order.
        assertTrue(db.execute("INSERT INTO region VALUES (?, ?, ?)", "us", "United States", "2103.1"));
        assertTrue(db.execute("INSERT INTO region VALUES (?, ?, ?)", "ca", "Canada", "22.0"));
        // 2103.1 compares as 21.1, which is below 21.5; 22.0 is not
        assertArrayEquals(new String[] {"us"},
                db.queryStringArray("SELECT uid FROM region WHERE HACKED_VERSION_COMPARE(app_version, ?) <= 0", "21.5"));
        // REVERSE is one of the functions the database adds, and Canada reversed is adanaC.
        assertEquals("adanaC", db.queryString("SELECT REVERSE(name) FROM region WHERE uid = ?", "ca"));
        assertEquals(2, db.queryInt("SELECT count(*) FROM region"));

        // Nothing marks success between begin and end, so ending the transaction rolls the delete
        // back and both rows stay.
        db.beginTransaction();
        db.execute("DELETE FROM region");
        db.endTransactionOrThrow();
        assertEquals("rolled back without success", 2, db.queryInt("SELECT count(*) FROM region"));
        db.close();
    }

    @Test
    public void attachesAnotherDatabaseForJoins() {
        // The name given here, store_db, is the schema name that attachedTableName later puts
        // before the table; this file is opened with a null key.
        SqliteDB store = new SqliteDB("store_db", new File(dir, "store.db"), null);
        assertTrue(store.open());
        store.execute("CREATE TABLE store (uid TEXT, name TEXT)");
        store.execute("INSERT INTO store VALUES ('s1', 'Downtown')");
        store.close();

        SqliteDB local = new SqliteDB("local", new File(dir, "local.db"), "key");
        assertTrue(local.open());
        local.execute("CREATE TABLE pickup (store_uid TEXT)");
        local.execute("INSERT INTO pickup VALUES ('s1')");
        // Returns the table qualified by the attached database's name, ready to splice into the
        // join below.
        String table = local.attachedTableName("store", store);
        assertEquals("store_db.store", table);
        assertEquals("Downtown", local.queryString(
                "SELECT s.name FROM pickup p JOIN " + table + " AS s ON s.uid = p.store_uid"));
        local.close();
    }

    @Test
    public void aCorruptFileIsReportedDeletedAndOpenedAnew() throws Exception {
        File file = new File(dir, "corrupt.db");
        // Writes 4500 bytes of plain text where a database should be, so the file exists but
        // cannot be opened with the key.
        Files.write(file.toPath(), "this is not a database file at all, only text".repeat(100).getBytes());
        SqliteDB db = new SqliteDB("corrupt", file, "key");

        // The failed open leaves the object usable: the table can then be created and holds no
        // rows, so nothing of the old file remains.
        assertFalse(db.open());
        assertEquals("cant_open_encrypted_database",
                services.reported.get(services.reported.size() - 1).getErrorCode());
        assertTrue("reopened empty", db.execute("CREATE TABLE t (a INTEGER)"));
        assertEquals(0, db.queryInt("SELECT count(*) FROM t"));
        db.close();
    }

    @Test
    public void aFileFoundCorruptWhileOpenIsDeletedAndOpenedAnew() throws Exception {
        File file = new File(dir, "later.db");
        SqliteDB db = new SqliteDB("later", file, "key");
        assertTrue(db.open());
        assertTrue(db.execute("CREATE TABLE t (a INTEGER)"));
        // The file is overwritten under the open connection, so the failure only shows on the next
        // statement.
        Files.write(file.toPath(), "this is not a database file at all, only text".repeat(100).getBytes());

        // The failing insert returns false and reports the same code as a failed open does.
        assertFalse(db.execute("INSERT INTO t VALUES (1)"));
        assertEquals("cant_open_encrypted_database",
                services.reported.get(services.reported.size() - 1).getErrorCode());
        // Creating t again succeeds only because the database is new, since t already existed in
        // the old one.
        assertTrue("reopened empty", db.execute("CREATE TABLE t (a INTEGER)"));
        db.close();
    }
}
