/*
 * Maps one region-scoped record per uid onto the tile_page SQLite table, holding a route path,
 * slug, optional CMS source and content uids and an analytics page name. Reads may come from the
 * Local or Static database, but every write and delete goes to Local. Getters and updatePage call
 * ensureHydrated first, so the row is loaded before any field is read or compared. updatePage
 * changes fields under a lock, persists only when something differs and notifies DataObjectStatus
 * after the lock is released. createTable must have run on a database before rows can be stored or
 * queried there.
 */
package com.veldevan.shop.model

import com.veldevan.kernel.Logger
import com.veldevan.kernel.SqliteDB
import com.veldevan.kernel.SqliteResultSet
import com.veldevan.shop.util.CallingContext
import java.util.concurrent.Semaphore

/**
 * Each instance stands for one row, identified by the uid given to the base class; fields stay
 * null until hydration finds a row or updatePage sets them.
 */
class TilePage : DataObject {
    constructor(modelContext: ModelContext?, uid: String, source: DataObjectSource?) : super(modelContext, uid, source)

    constructor(contextBearer: DataObject?) : super(contextBearer)

    override val tableName get() = "tile_page"

    override val scope get() = DataObjectScope.Region

    /**
     * Order matters: queryResultSet tries Local before Static, so any Local match hides the Static
     * rows.
     */
    override val sources get() = listOf(DataObjectSource.Local, DataObjectSource.Static)

    // Property members
    private var screenRoutePath: String? = null

    private var slug: String? = null

    private var cmsContentSourceUid: String? = null

    private var cmsContentUid: String? = null

    private var analyticsPageName: String? = null

    /**
     * Binary semaphore that serialises updatePage on this instance; getSlug, hydrate and
     * saveOrDelete do not take it.
     */
    private val lock = Semaphore(1)

    /**
     * Returns null when no row for uid has been loaded or set.
     */
    fun getSlug(): String? {
        ensureHydrated()
        return slug
    }

    /**
     * Can be run repeatedly, because each step first checks for an existing table or column, or
     * tolerates an existing index.
     */
    fun createTable(db: SqliteDB) {
        if (!db.tableExists(tableName)) {
            db.execute(
                """
                    CREATE TABLE $tableName (
                        uid TEXT PRIMARY KEY,
                        screen_route_path TEXT NOT NULL,
                        slug TEXT NOT NULL,
                        cms_content_source_uid TEXT DEFAULT NULL,
                        cms_content_uid TEXT DEFAULT NULL,
                        analytics_page_name TEXT DEFAULT NULL
                    )
                    """
            )
        }

        // A table that was built without this column gets it here; a freshly created table already
        // has it, so this step is skipped.
        if (!db.hasColumn("analytics_page_name", tableName)) {
            db.execute("ALTER TABLE $tableName ADD COLUMN analytics_page_name TEXT DEFAULT NULL")
        }

        // The (slug, uid) index serves the slug filter and slug sort in queryResultSet.
        val statements = listOf(
            "CREATE INDEX IF NOT EXISTS ${tableName}_slug_uid on $tableName(slug, uid)"
        )
        for (statement in statements) {
            db.execute(statement)
        }
    }

    /**
     * Update values. This method will do a database insertion if necessary. Returns true or false
     * based on whether or not values were updated.
     */
    fun updatePage(
        screenRoutePath: String,
        slug: String,
        cmsContentSourceUid: String?,
        cmsContentUid: String?,
        analyticsPageName: String?,
        context: CallingContext?
    ): Boolean {
        // Acquired before the try, so the release in finally runs only after a successful acquire.
        lock.acquire()
        var shouldPersist = false
        try {
        // Hydrating first makes the checks below compare against the stored row; without it, null
        // fields would make every call look like a change.
        ensureHydrated()

        // Each field is compared on its own. For example, the same route and slug with a new
        // analyticsPageName changes only that field, and persist still runs once.
        if (this.screenRoutePath != screenRoutePath) {
            this.screenRoutePath = screenRoutePath
            shouldPersist = true
        }
        if (this.slug != slug) {
            this.slug = slug
            shouldPersist = true
        }
        if (this.cmsContentSourceUid != cmsContentSourceUid) {
            this.cmsContentSourceUid = cmsContentSourceUid
            shouldPersist = true
        }
        if (this.cmsContentUid != cmsContentUid) {
            this.cmsContentUid = cmsContentUid
            shouldPersist = true
        }
        if (this.analyticsPageName != analyticsPageName) {
            this.analyticsPageName = analyticsPageName
            shouldPersist = true
        }

        if (shouldPersist) {
            persist()
        }

        } finally {
            lock.release()
        }
        // Runs after the release, so a listener that calls updatePage on this instance again does
        // not block on the non-reentrant semaphore.
        if (shouldPersist) {
            DataObjectStatus.notifyStatus(this, context)
        }
        return shouldPersist
    }

    /**
     * Clears only the Local region table, leaving Static rows alone, and does nothing when there
     * is no context.
     */
    override fun deleteAll() {
        val db = context?.getDatabase(DataObjectSource.Local, DataObjectScope.Region) ?: return
        db.execute("DELETE FROM main.$tableName WHERE 1")
    }

    /**
     * Uses the database passed in, not the context's, and is true when a row with that uid comes
     * back.
     */
    override fun exists(db: SqliteDB, uid: String): Boolean {
        return db.queryString("SELECT uid FROM main.$tableName WHERE uid = ?", uid) != null
    }

    /**
     * Reads from the database the context assigns to this object. If no row matches, the fields
     * keep their values and it still returns true, so only a missing context gives false.
     */
    override fun hydrate(): Boolean {
        val db = context?.getDatabaseFor(this) ?: return false
        val result = db.rawQuery("SELECT screen_route_path, slug, cms_content_source_uid, cms_content_uid, analytics_page_name FROM main.$tableName WHERE uid = ?", uid)
        if (result.next()) {
            screenRoutePath = result.getString(0)
            slug = result.getString(1)
            cmsContentSourceUid = result.getString(2)
            cmsContentUid = result.getString(3)
            analyticsPageName = result.getString(4)
        }
        result.close()
        return true
    }

    /**
     * REPLACE inserts the row or overwrites the one with the same uid, and only in Local, even for
     * objects read from Static.
     */
    override fun saveOrDelete(delete: Boolean) {
        val db = context?.getDatabase(DataObjectSource.Local, DataObjectScope.Region) ?: return
        if (delete) {
            db.execute("DELETE FROM main.$tableName WHERE uid = ?", uid)
        } else {
            // Hydrating before the write keeps fields that were never loaded from going out as
            // null; screen_route_path and slug must be non-null for the NOT NULL columns.
            ensureHydrated()
            db.execute("REPLACE INTO main.$tableName (uid, screen_route_path, slug, cms_content_source_uid, cms_content_uid, analytics_page_name) VALUES (?, ?, ?, ?, ?, ?)", uid, screenRoutePath, slug, cmsContentSourceUid, cmsContentUid, analyticsPageName)
        }
    }

    override fun create2(context: ModelContext?, uid: String, source: DataObjectSource?): DataObject {
        return TilePage(context, uid, source)
    }

    /**
     * Returns a result set of matching uids from the first source, in sources order, that has at
     * least one match. A filter source limits the search to that source, and a source without a
     * database is skipped.
     */
    override fun queryResultSet(filter: DataObjectFilter?, sort: DataObjectSort?): SqliteResultSet {
        val sources = sources
        for (source in sources) {
            if (filter?.source != null && filter.source != source) {
                continue
            }
            val db = context?.getDatabase(source, DataObjectScope.Region) ?: continue

            // Filters externalId, endpoint and nodeId map to uid, screen_route_path and slug. The
            // first present filter adds WHERE and later ones add AND, with values bound in the
            // same order. For example, endpoint "/home" and nodeId "sale" give " WHERE
            // tp.screen_route_path = ? AND tp.slug = ?" with bindings ["/home", "sale"].
            val bindings = mutableListOf<Any?>()
            val orderByClause = StringBuilder("")
            var whereClause = StringBuilder("")
            if (filter?.externalId != null) {
                whereClause.append("${if (whereClause.length > 0) " AND" else " WHERE"} tp.uid = ?")
                bindings.add(filter.externalId)
            }
            if (filter?.endpoint != null) {
                whereClause.append("${if (whereClause.length > 0) " AND" else " WHERE"} tp.screen_route_path = ?")
                bindings.add(filter.endpoint)
            }
            if (filter?.nodeId != null) {
                whereClause.append("${if (whereClause.length > 0) " AND" else " WHERE"} tp.slug = ?")
                bindings.add(filter.nodeId)
            }

            if (sort != null) {
                val direction = sort.direction.rawValue
                // Only Slug adds ORDER BY. The listed names are logged as unsupported, other names
                // are ignored without a log, and in both cases the query runs unordered.
                when (sort.name) {
                    DataObjectSort.SortName.Slug -> orderByClause.append(" ORDER BY tp.slug $direction")

                    DataObjectSort.SortName.Order,
                    DataObjectSort.SortName.CreatedAt,
                    DataObjectSort.SortName.PublishedAt,
                    DataObjectSort.SortName.UpdatedAt,
                    DataObjectSort.SortName.Id,
                    DataObjectSort.SortName.DbId -> Logger.e(this, "$sort is not supported")

                    else -> {}
                }
            }

            // With no filter and no sort this selects every uid in the table.
            val query = "SELECT tp.uid FROM main.$tableName AS tp$whereClause$orderByClause"
            val result = db.rawQuery(query, bindings)
            // The probe is closed and the same query is run again, so the caller gets a result set
            // positioned before its first row.
            if (result.next()) {
                result.close()
                return db.rawQuery(query, bindings)
            }
            result.close()
        }

        // Empty result when no source had a match.
        return SqliteResultSet()
    }
}
