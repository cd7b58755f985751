/*
 * Models a discount code category as a region-scoped, statically sourced data object backed by the
 * discount_code_category table. Each method that reaches the database first gets the region
 * database from the object's context, and returns early when there is none. exists checks a uid by
 * selecting it back. hydrate runs a name lookup for this object's uid. queryResultSet lists
 * category uids, optionally in order.
 */
package com.veldevan.shop.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.veldevan.kernel.Logger;
import com.veldevan.kernel.SqliteDB;
import com.veldevan.kernel.SqliteResultSet;
import com.okta.commons.lang.Collections;

import java.util.List;

public class DiscountCodeCategory extends DataObject {

    private static final String TAG = DiscountCodeCategory.class.getSimpleName();

    /**
     * Private, so in this code instances are built only through createInstance.
     */
    private DiscountCodeCategory(@Nullable final ModelContext context, @NonNull final String uid) {
        super(context, uid);
    }

    @NonNull
    @Override
    public DataObjectScope getScope() {
        return DataObjectScope.Region;
    }

    @NonNull
    @Override
    public List<DataObjectSource> getSources() {
        return Collections.toList(DataObjectSource.Static);
    }

    @Override
    protected boolean exists(@NonNull final SqliteDB db, @NonNull final String uid) {
        String rowUid = db.queryString("SELECT uid FROM discount_code_category WHERE uid = ?", uid);
        // A uid counts as existing only when the lookup returns a non-null value.
        return rowUid != null;
    }

    @Override
    protected boolean hydrate() {
        final ModelContext context = getContext();
        @Nullable final SqliteDB db = context != null ? context.getRegionDB() : null;
        if (db == null) {
            // Without a region database, hydration reports failure; with one, it reports success
            // whether or not a row matched.
            return false;
        }

        db.queryString("SELECT name FROM discount_code_category WHERE uid = ?", getUid());

        return true;
    }

    @NonNull
    @Override
    protected DataObject createInstance(@Nullable final ModelContext context, @NonNull final String uid) {
        return new DiscountCodeCategory(context, uid);
    }

    @NonNull
    @Override
    protected SqliteResultSet queryResultSet(@Nullable final DataObjectFilter filter, @Nullable final DataObjectSort sort) {
        final ModelContext context = getContext();
        @Nullable final SqliteDB db = context != null ? context.getRegionDB() : null;

        if (db == null) {
            // With no region database, an empty result set is returned instead of null, which
            // keeps the NonNull contract.
            return new SqliteResultSet();
        }

        String sql = "SELECT uid FROM discount_code_category as dcc";

        // Sort; the sort names at ordinals 1, 2, 3, 5 and 6 are not supported
        if (sort != null) {
            final String descending = sort.getDirection().toSql();
            final int ordinal = sort.getName().ordinal();
            // Any ordinal outside 1, 2, 3, 5 and 6 (for example 0 or 4) sorts by display_order in
            // the requested direction. uid breaks ties, so rows with the same order come back in a
            // stable sequence. The listed ordinals leave the query unsorted.
            if (ordinal != 1 && ordinal != 2 && ordinal != 3 && ordinal != 5 && ordinal != 6) {
                sql = sql + " ORDER BY dcc.display_order " + descending + ", dcc.uid";
            } else {
                Logger.e(TAG, sort.getName() + " is not supported");
            }
        }

        return db.rawQuery(sql);
    }
}
