/*
 * A key-value preference store backed by a prefs table in SQLite, with an in-memory map in front
 * of it. attach stores a weak reference to the database and creates the table if needed. Until
 * then, or once the database has been collected, reads and writes touch only the map. A fair
 * single-permit semaphore serializes every read and write of both map and table.
 */
package com.veldevan.shop.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.veldevan.kernel.DateUtil;
import com.veldevan.kernel.Logger;
import com.veldevan.kernel.SqliteDB;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;

public class DBPrefs {
	
	private Map<String, String> cache = new HashMap<>();
	private WeakReference<SqliteDB> database;
	private Semaphore lock = new Semaphore(1, true);

	/*--------------------------------------------------------------------------*
	 * Methods
	 *--------------------------------------------------------------------------*/

	private void saveValue(@Nullable final String value, @NonNull final String uid) {
		try {
			// If the wait for the lock is interrupted, the value is not saved anywhere and the
			// failure is only logged.
			lock.acquire();
		} catch (InterruptedException ex) {
			Logger.e("DBPrefs", ex.getMessage());
			return;
		}
		try {
			// The map is updated before the table, and a null value is put into the map as well.
			cache.put(uid, value);

			SqliteDB db = database == null ? null : database.get();
			if (db != null) {
				db.execute("REPLACE INTO prefs(uid, value) VALUES(?, ?)", uid, value);
			}
		} finally {
			lock.release();
		}
	}
	/*--------------------------------------------------------------------------*
	 * Methods
	 *--------------------------------------------------------------------------*/
	public void attach(@NonNull final SqliteDB db) {
		database = new WeakReference<>(db);

		if (!db.tableExists("prefs")) {
			db.execute("CREATE TABLE prefs (uid TEXT PRIMARY KEY," +
					"value TEXT)");

		}
	}
	void saveDate(@Nullable final Date value, @NonNull final String uid) {
		// The date is kept as the text produced by DateUtil.formatUtc.
		saveValue(DateUtil.formatUtc(value), uid);
	}
	void saveOrClear(@Nullable final String value, @NonNull final String uid) {
		// An empty string is treated like null, so saving "" clears the key instead of storing
		// empty text.
		if (value == null || value.length() == 0) {
			saveValue(null, uid);
		} else {
			saveValue(value, uid);
		}
	}
	@Nullable
	String getValue(@NonNull final String uid) {
		try {
			lock.acquire();
		} catch (InterruptedException ex) {
			Logger.e("DBPrefs", ex.getMessage());
			return null;
		}
		try {
			String result = cache.get(uid);
			// Only a non-null cached value ends the lookup, so a key cleared to null still goes on
			// to the table query.
			if (result != null) {
				return result;
			}
			SqliteDB db = database == null ? null : database.get();
			result = db == null ? null : db.queryString("SELECT value FROM prefs WHERE uid = ?", uid);

			// A value found in the table is cached for later reads; a missing key returns null and
			// is not cached.
			if (result != null) {
				cache.put(uid, result);
				return result;
			}
		} finally {
			lock.release();
		}
		return null;
	}

}
