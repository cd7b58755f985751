/*
 * Represents a section of a dynamic page, stored in dynamic_page_section and keyed by section_uid.
 * hydrate reads the section's page uid, its own uid and its name from the region database of the
 * shared Model context. getRows then uses those two uids to filter a DynamicPageRow lookup to this
 * section and caches the result. queryResultSet lists distinct section uids, optionally limited to
 * one page and ordered by display_order.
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

public class DynamicPageSection extends DataObject {

    private static final String TAG = DynamicPageSection.class.getSimpleName();

    /**
     * Set by hydrate; getRows uses it as the page filter.
     */
    private String pageUid;
    /**
     * Set by hydrate from the row's section_uid; getRows uses it as the section filter.
     */
    private String sectionUid;
    private String name;
    /**
     * Filled lazily by getRows; null means not yet loaded.
     */
    private List<DynamicPageRow> rows;

    private DynamicPageSection(@Nullable final ModelContext context, @NonNull final String uid) {
        super(context, uid);
    }

    @NonNull
    public static DynamicPageSection create(@Nullable final DataObject bearer) {
        // The warning fires off the main thread even when a bearer is given, because the context
        // always comes from the shared Model and the bearer is not read.
        if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
            Logger.e(TAG, "Must provide context bearer when called off of main thread");
        }
        return new DynamicPageSection(Model.getSharedInstance().getContext(), "");
    }

    @NonNull
    @Override
    public String getTableName() {
        return "dynamic_page_section";
    }

    @Nullable
    public String getName() {
        this.ensureHydrated();
        return this.name;
    }

    @NonNull
    public List<DynamicPageRow> getRows() {
        // Rows are loaded on the first call only; later calls return the cached list without
        // querying again.
        if (this.rows == null) {
            DataObjectFilter dataObjectFilter = new DataObjectFilter();
            // Hydration must run before the filter is built, because only hydrate sets pageUid and
            // sectionUid. If no row matched, both stay null and the filter carries no criteria.
            ensureHydrated();
            dataObjectFilter.pageUid = this.pageUid;
            ensureHydrated();
            dataObjectFilter.sectionUid = this.sectionUid;
            // The row finder is created from this section, so it takes this section's context.
            this.rows = DynamicPageRow.create(this).findAll(dataObjectFilter);
        }
        return this.rows;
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
        String query = "SELECT section_uid FROM " + this.getTableName() + " WHERE section_uid = ? LIMIT 1";
        String rowUid = db.queryString(query, uid);

        return rowUid != null;
    }

    @Override
    protected boolean hydrate() {
        // As in DynamicPageRow, hydration uses the shared Model context rather than this object's
        // context.
        final ModelContext context = Model.getSharedInstance().getContext();
        @Nullable final SqliteDB db = context != null ? context.getRegionDB() : null;
        if (db == null) {
            return false;
        }

        String getDynamicPageSectionSql =
                "SELECT page_uid, section_uid, name, display_order " +
                "FROM " + this.getTableName() + " WHERE section_uid = ?";

        final SqliteResultSet dynamicPageSectionResultSet = db.rawQuery(getDynamicPageSectionSql, this.getUid());
        // Only the first matching row is read. With no match, the fields keep their values and
        // true is still returned.
        if (dynamicPageSectionResultSet.next()) {
            this.pageUid = dynamicPageSectionResultSet.getString(0);
            this.sectionUid = dynamicPageSectionResultSet.getString(1);
            this.name = dynamicPageSectionResultSet.getString(2);
            // Integer.valueOf throws NumberFormatException when display_order is null or not
            // numeric; such a value is treated as absent.
            Integer displayOrder;
            try {
                displayOrder = Integer.valueOf(dynamicPageSectionResultSet.getString(3));
            } catch (final NumberFormatException e) {
                displayOrder = null;
            }
        }
        dynamicPageSectionResultSet.close();

        return true;
    }

    @NonNull
    @Override
    protected DataObject createInstance(@Nullable final ModelContext context, @NonNull final String uid) {
        return new DynamicPageSection(context, uid);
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
        String query = "SELECT DISTINCT dps.section_uid FROM " + this.getTableName() + " AS dps";

        // Filter
        if (filter != null) {
            // Only the filter's pageUid narrows sections; a sectionUid set on the filter has no
            // effect here. Example: pageUid "p1" gives " WHERE dps.page_uid = ?" with params [p1].
            String where = "";
            if (filter.pageUid != null) {
                where = where + " WHERE";
                where = where + " dps.page_uid = ?";
                params.add(filter.pageUid);
            }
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
                query = query + " ORDER BY dps.display_order " + descending;
            }
        }

        // Execute
        return db.rawQuery(query, params);
    }


}
