/*
 * Discount code records read from the discount_code table in the region database, with Region
 * scope and Static as the only source. createInstance builds an instance for a uid. queryResultSet
 * lists uids: it can filter by category with LIKE and sorts by name for the sort names it accepts.
 * hydrate looks up the instance's row by uid.
 */
package com.veldevan.shop.model;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.veldevan.kernel.Logger;
import com.veldevan.kernel.SqliteDB;
import com.veldevan.kernel.SqliteResultSet;
import com.okta.commons.lang.Collections;

import java.util.ArrayList;
import java.util.List;

public class DiscountCode extends DataObject {

	private static final String tag = DiscountCode.class.getSimpleName();
	/*--------------------------------------------------------------------------*
	 * Constructor
	 *--------------------------------------------------------------------------*/
	private DiscountCode(@Nullable final ModelContext context, @NonNull final String uid) {
		super(context, uid);
	}
	
	/*--------------------------------------------------------------------------*
	 * DataObject Implementation - Lifecycle
	 *--------------------------------------------------------------------------*/
	@Override
	@NonNull
	public DataObjectScope getScope() {
		return DataObjectScope.Region;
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
		return db.queryString("SELECT uid FROM discount_code WHERE uid = ? ", uid) != null;
	}
	
	/*--------------------------------------------------------------------------*
	 * DataObject Implementation - Internals
	 *--------------------------------------------------------------------------*/

	@Override
	protected boolean hydrate() {
		final ModelContext context = getContext();
		// Discount codes live in the region database, not the app database.
		final SqliteDB db = context == null ? null : context.getRegionDB();
		if (db == null) {
			return false;
		}

		String sql = "SELECT discount_code_category_uid, code, name, bopis_enabled, ship_to_store_required, key_lead_required FROM discount_code WHERE uid = ?";
		SqliteResultSet set = db.rawQuery(sql, getUid());
		if (set.next()) {
			// the columns are read, but their values are not kept
			set.getString(0);
			set.getString(1);
			set.getString(2);
			set.getBoolean(3);
			set.getBoolean(4);
			set.getBoolean(5);
		}
		set.close();
		
		// Returns true whenever the database is there, even if no row matched the uid.
		return true;
	}
		@Override
	@NonNull
	protected DataObject createInstance(@Nullable final ModelContext context, @NonNull final String uid) {
		return new DiscountCode(context, uid);
	}

    @Override
	@NonNull
	protected SqliteResultSet queryResultSet(@Nullable final DataObjectFilter filter, @Nullable final DataObjectSort sortOrder) {
		final ModelContext context = getContext();
		final SqliteDB db = context == null ? null : context.getRegionDB();
		if (db == null) {
			return new SqliteResultSet();
		}

		String sql = new StringBuilder("SELECT uid FROM ").append(getTableName()).append(" AS dc").toString();
		String filterSql = "";
		// Both fragments start empty, so with no filter and no sort the query is a plain SELECT of
		// uids.
		String sortSql = filterSql;
		List<Object> arguments = new ArrayList<>();

		if (filter != null && !TextUtils.isEmpty(filter.categoryFilter)) {
			filterSql = " WHERE ";
			filterSql = filterSql + " dc.discount_code_category_uid LIKE ?";
			// The category text is bound unchanged, so "abc" matches only that exact value (LIKE
			// in SQLite ignores ASCII case), and "abc%" matches any category that begins with it.
			arguments.add(filter.categoryFilter);
		}

		if (sortOrder != null) {
			String order = sortOrder.getDirection().toSql();
			// Support depends on the position of the sort name in its enum, so reordering that
			// enum changes which names are rejected.
			int ordinal = sortOrder.getName().ordinal();

			// sort names at ordinals 1, 2, 3 and 6 are not supported for discount codes
			if (ordinal != 1 && ordinal != 2 && ordinal != 3 && ordinal != 6) {
				// Every accepted sort name sorts by dc.name in the requested direction, with uid
				// breaking ties; for example, a descending request adds the direction text from
				// toSql after dc.name.
				sortSql = " ORDER BY dc.name " + order + ", dc.uid";
			} else {
				// An unsupported sort is only logged, and the rows come back with no ORDER BY.
				Logger.e(tag, sortOrder.getName() + " is not suported ");
			}
		}

		// The filter fragment must come before ORDER BY for the SQL to be valid.
		sql = sql + filterSql + sortSql;
		return db.rawQuery(sql, arguments);
	}

}
