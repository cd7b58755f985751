/*
 * Deep link domain records read from the deep_link_domain table in the app database, with App
 * scope and Static as the only source. createFor builds a new instance with an empty uid from a
 * creator's context or from the shared Model; createInstance builds one for a known uid.
 * queryResultSet lists uids and can filter by the redirect subdomain flag.
 * getContainsRedirectSubdomain calls ensureHydrated, which loads that flag through hydrate.
 */
package com.veldevan.shop.model;

import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.veldevan.kernel.Logger;
import com.veldevan.kernel.SqliteDB;
import com.veldevan.kernel.SqliteResultSet;
import com.okta.commons.lang.Collections;

import java.util.ArrayList;
import java.util.List;

public class DeepLinkDomain extends DataObject {
	private static final String tag = DeepLinkDomain.class.getSimpleName();

	/*--------------------------------------------------------------------------*
	 * Constructor
	 *--------------------------------------------------------------------------*/
	@NonNull public static DeepLinkDomain createFor(@Nullable final DataObject creator) {
		// Calling this off the main thread without a creator is only logged; the object is still
		// built, using the shared Model's context.
		if (creator == null && Looper.getMainLooper().getThread() != Thread.currentThread()) {
			Logger.e(tag, "Must provide context bearer when called off of main thread");
		}
		return new DeepLinkDomain(creator == null ? Model.getSharedInstance().getContext() : creator.getContext(), "");
	}
	
	/*--------------------------------------------------------------------------*
	 * DataObject Implementation - Lifecycle
	 *--------------------------------------------------------------------------*/
	@Override
	@NonNull
	public DataObjectScope getScope() {
		return DataObjectScope.App;
	}
	@Override
	@NonNull public List<DataObjectSource> getSources() {
		return Collections.toList(DataObjectSource.Static);
	}
	
	/*--------------------------------------------------------------------------*
	 * DataObject Implementation - API Calls
	 *--------------------------------------------------------------------------*/
	@Override
	protected boolean exists(@NonNull final SqliteDB db, @NonNull final String uid) {
		// True when the table has a row with this uid.
		return db.queryString("SELECT uid FROM deep_link_domain WHERE uid = ?", uid) != null;
	}
	
	/*--------------------------------------------------------------------------*
	 * DataObject Implementation - Access
	 *--------------------------------------------------------------------------*/
	@Override
	public boolean hydrate() {
		final ModelContext context = getContext();
		final SqliteDB db = context == null ? null : context.getAppDB();
		// Without a context or an app database, hydrate reports failure and the flag stays unset.
		if (db == null) {
			return false;
		}

		final String sql = "SELECT contains_redirect_subdomain FROM " + TABLE_NAME + " WHERE uid = ?";
		SqliteResultSet results = db.rawQuery(sql, getUid());
		// Only the first returned row is read. If no row matches, the flag is left as it was and
		// hydrate still returns true.
		if (results.next()) {
			/* hydrate from query */
			containsRedirectSubdomain = results.getBoolean(0);
		}
		results.close();

		return true;
	}
	/*--------------------------------------------------------------------------*
	 * DataObject Implementation -  Internals
	 *--------------------------------------------------------------------------*/
	@Override
	@NonNull
	protected DataObject createInstance(@Nullable final ModelContext context, @NonNull final String uid) {
		return new DeepLinkDomain(context, uid);
	}

	@Override
	@NonNull
	public SqliteResultSet queryResultSet(@Nullable final DataObjectFilter filter, @Nullable final DataObjectSort sortOrder) {
		final ModelContext context = getContext();
		final SqliteDB db = context == null ? null : context.getAppDB();
		if (db == null) {
			// An empty result set lets callers iterate without a null check when there is no
			// database.
			return new SqliteResultSet();
		}

		String sql = "SELECT uid FROM " + TABLE_NAME + " AS dld";
		List<Object> arguments = new ArrayList<>();

		// The WHERE clause is added only when the flag is set; otherwise every uid is returned,
		// with no ORDER BY.
		if (filter != null && filter.containsRedirectSubdomain != null) {
			sql = sql + " WHERE";
			sql = sql + " dld.contains_redirect_subdomain = ?";
			arguments.add(filter.containsRedirectSubdomain);
		}

		return db.rawQuery(sql, arguments);
	}
	
	/*--------------------------------------------------------------------------*
	 * Internals
	 *--------------------------------------------------------------------------*/

	private DeepLinkDomain(@Nullable final ModelContext context, @NonNull final String uid) {
		super(context, uid);
	}

	private static final String TABLE_NAME = "deep_link_domain";

	@Override
	@NonNull
	public String getTableName() {
		return TABLE_NAME;
	}

	/*--------------------------------------------------------------------------*
	 * Properties
	 *--------------------------------------------------------------------------*/

	private Boolean containsRedirectSubdomain;
	public boolean getContainsRedirectSubdomain() {
		ensureHydrated();
		// A flag that was never loaded (no row or no database) reads as false.
		return containsRedirectSubdomain == null ? false : containsRedirectSubdomain;
	}


}
