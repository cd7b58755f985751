/*
 * Represents one row of a dynamic page section, stored in dynamic_page_row and keyed by row_uid.
 * Hydration reads the full row for this uid from the region database of the shared Model context
 * and keeps only the name and route. getName and route expose these after calling ensureHydrated.
 * queryResultSet lists distinct row uids, narrowed by the filter's page and section uids and
 * optionally ordered by display_order. DynamicPageSection builds its row list by passing such a
 * filter to findAll on an instance made here.
 */
package com.veldevan.shop.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.veldevan.kernel.Logger;
import com.veldevan.kernel.SqliteDB;
import com.veldevan.kernel.SqliteResultSet;
import com.okta.commons.lang.Collections;

import java.util.ArrayList;
import java.util.List;

public class DynamicPageRow extends DataObject {
    private static final String TAG = DynamicPageRow.class.getSimpleName();


    /**
     * Set by hydrate from the name column; null until a matching row is read.
     */
    private String name;
    /**
     * Set by hydrate from the route column; read through route().
     */
    private String route;

    private DynamicPageRow(@Nullable final ModelContext context, @NonNull final String uid) {
        super(context, uid);
    }

    @NonNull
    public static DynamicPageRow create(@Nullable final DataObject bearer) {
        // The new row takes the bearer's context and an empty uid.
        return new DynamicPageRow(bearer.getContext(), "");
    }

    @NonNull
    @Override
    public String getTableName() {
        return "dynamic_page_row";
    }

    @Nullable
    public String getName() {
        this.ensureHydrated();
        return this.name;
    }

    @Nullable
    public String route() {
        this.ensureHydrated();
        return this.route;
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
        // The table name comes from getTableName, so exists, hydrate and queryResultSet all read
        // the same table.
        String query = "SELECT row_uid FROM " + this.getTableName() + " WHERE row_uid = ? LIMIT 1";
        String rowUid = db.queryString(query, uid);
        return rowUid != null;
    }

    @Override
    protected boolean hydrate() {
        // Hydration reads through the shared Model context, not the context given at construction.
        final ModelContext context = Model.getSharedInstance().getContext();
        @Nullable final SqliteDB db = context != null ? context.getRegionDB() : null;
        if (db == null) {
            return false;
        }

        String getDynamicPageRowSql =
                "SELECT page_uid, row_uid, section_uid, name, image_url, route, display_order, accessory " +
                "FROM " + this.getTableName() + " WHERE row_uid = ?";

        final SqliteResultSet dynamicPageRowResultSet = db.rawQuery(getDynamicPageRowSql, this.getUid());
        // Only the first matching row is used. With no match, name and route keep their values and
        // true is still returned.
        if (dynamicPageRowResultSet.next()) {
            final String pageUid = dynamicPageRowResultSet.getString(0);
            final String rowUid = dynamicPageRowResultSet.getString(1);
            final String sectionUid = dynamicPageRowResultSet.getString(2);
            // Of the eight selected columns, only name and route are stored on the object; the
            // rest are read into locals.
            this.name = dynamicPageRowResultSet.getString(3);
            final String imageUrl = dynamicPageRowResultSet.getString(4);
            this.route = dynamicPageRowResultSet.getString(5);
            // Integer.valueOf throws NumberFormatException when display_order is null or not
            // numeric; displayOrder is then left null.
            Integer displayOrder;
            try {
                displayOrder = Integer.valueOf(dynamicPageRowResultSet.getString(6));
            } catch (NumberFormatException e) {
                displayOrder = null;
            }
            final String accessoryType = dynamicPageRowResultSet.getString(7);
        }
        dynamicPageRowResultSet.close();

        return true;
    }

    @NonNull
    @Override
    protected DataObject createInstance(@Nullable final ModelContext context, @NonNull final String uid) {
        return new DynamicPageRow(context, uid);
    }

    @NonNull
    @Override
    protected SqliteResultSet queryResultSet(@Nullable final DataObjectFilter filter, @Nullable final DataObjectSort sort) {
        final ModelContext context = Model.getSharedInstance().getContext();
        @Nullable final SqliteDB db = context != null ? context.getRegionDB() : null;
        if (db == null) {
            return new SqliteResultSet();
        }
        List<String> params = new ArrayList<>();

        // Build query
        String query = "SELECT DISTINCT dpr.row_uid FROM " + this.getTableName() + " AS dpr";

        // Filter
        if (filter != null) {
            // where starts empty, so the first condition added gets WHERE and any later one gets
            // AND.
            String where = "";
            if (filter.pageUid != null) {
                where = where + " WHERE";
                where = where + " dpr.page_uid = ?";
                params.add(filter.pageUid);
            }
            // Example: pageUid "p1" and sectionUid "s1" give " WHERE dpr.page_uid = ? AND
            // dpr.section_uid = ?" with params [p1, s1]. Only sectionUid gives " WHERE
            // dpr.section_uid = ?" with params [s1]. With neither set, nothing is added.
            if (filter.sectionUid != null) {
                String op = where.length() > 0 ? " AND" : " WHERE";
                where = where + op + " dpr.section_uid = ?";
                params.add(filter.sectionUid);
            }
            // Parameters were added in the same order as their placeholders, which rawQuery's
            // positional binding depends on.
            query = query + where;
        }

        // Sort; only the sort name at ordinal 0 orders, those at 1, 2, 3, 5 and 6 are not supported
        if (sort != null) {
            String descending = sort.getDirection().toSql();
            int ordinal = sort.getName().ordinal();
            // Ordinal 0 sorts by display_order. Ordinals 1, 2, 3, 5 and 6 are logged as
            // unsupported. Other ordinals add no ORDER BY and log nothing.
            if (ordinal != 0) {
                if (ordinal == 1 || ordinal == 2 || ordinal == 3 || ordinal == 5 || ordinal == 6) {
                    Logger.e(this, sort + " is not supported");
                }
            } else {
                query = query + " ORDER BY dpr.display_order " + descending;
            }
        }

        // Execute
        return db.rawQuery(query, params);
    }


}
