/*
 * Represents a dynamic page stored in the region database's dynamic_page table, keyed by page_uid.
 * create builds an instance with an empty uid, taking its context from a bearer object or, if
 * there is none, from the shared Model. The name is filled lazily: getName and getTitle call
 * ensureHydrated before returning the field that hydrate sets from the row for this uid.
 * queryResultSet lists distinct page uids, optionally ordered by page_uid.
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

public class DynamicPage extends DataObject {

    private static final String TAG = DynamicPage.class.getSimpleName();


    /**
     * Set by hydrate; stays null until a matching row is read.
     */
    private String name;

    private DynamicPage(@Nullable final ModelContext context, @NonNull final String uid) {
        super(context, uid);
    }

    @NonNull
    public static DynamicPage create(@Nullable final DataObject bearer) {
        // Off the main thread, a missing bearer is only logged, not rejected, and the shared Model
        // context is still used.
        if (bearer == null && Looper.getMainLooper().getThread() != Thread.currentThread()) {
            Logger.e(TAG, "Must provide context bearer when called off of main thread");
        }
        // The instance has an empty uid, and its context comes from the bearer when one is given.
        return new DynamicPage(bearer == null ? Model.getSharedInstance().getContext() : bearer.getContext(), "");
    }

    @NonNull
    @Override
    public String getTableName() {
        return "dynamic_page";
    }

    @Nullable
    public String getName() {
        this.ensureHydrated();
        return this.name;
    }

    @Nullable
    public String getTitle() {
        // The title is the page name, so it goes through the same hydration.
        return this.getName();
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
        String rowUid = db.queryString("SELECT page_uid FROM dynamic_page WHERE page_uid = ? LIMIT 1", uid);
        return rowUid != null;
    }

    @Override
    protected boolean hydrate() {
        // Hydration reads the context passed at construction.
        final ModelContext context = this.getContext();
        @Nullable final SqliteDB db = context != null ? context.getRegionDB() : null;
        if (db == null) {
            return false;
        }

        String getDynamicPageSql = "SELECT page_uid, name FROM dynamic_page WHERE page_uid = ?";

        // Only the first matching row is read. If none matches, the name keeps its previous value
        // and hydration still reports success.
        final SqliteResultSet dynamicPageResultSet = db.rawQuery(getDynamicPageSql, this.getUid());
        if (dynamicPageResultSet.next()) {
            final String pageUid = dynamicPageResultSet.getString(0);
            this.name = dynamicPageResultSet.getString(1);
        }
        // Closed after reading, whether or not a row matched.
        dynamicPageResultSet.close();

        return true;
    }

    @NonNull
    @Override
    protected DataObject createInstance(@Nullable final ModelContext context, @NonNull final String uid) {
        return new DynamicPage(context, uid);
    }

    @NonNull
    @Override
    protected SqliteResultSet queryResultSet(@Nullable final DataObjectFilter filter, @Nullable final DataObjectSort sort) {
        // Unlike hydrate, listing uses the shared Model context rather than this instance's own
        // context.
        final ModelContext context = Model.getSharedInstance().getContext();
        @Nullable final SqliteDB db = context != null ? context.getRegionDB() : null;
        if (db == null) {
            return new SqliteResultSet();
        }
        List<String> params = new ArrayList<>();

        // Build query
        String query = "SELECT DISTINCT dp.page_uid FROM dynamic_page AS dp";

        // Sort; only the sort name at ordinal 0 orders, those at 1, 2, 3, 5 and 6 are not supported
        if (sort != null) {
            String descending = sort.getDirection().toSql();
            int ordinal = sort.getName().ordinal();
            // Ordinal 0 sorts by page_uid. Ordinals 1, 2, 3, 5 and 6 are logged as unsupported.
            // Any other ordinal, such as 4, leaves the query unsorted and logs nothing.
            if (ordinal != 0) {
                if (ordinal == 1 || ordinal == 2 || ordinal == 3 || ordinal == 5 || ordinal == 6) {
                    Logger.e(this, sort + " is not supported");
                }
            } else {
                query = query + " ORDER BY dp.page_uid " + descending;
            }
        }

        // Execute
        return db.rawQuery(query, params);
    }
}
