/*
 * Stores search titles with a timestamp in a Local, region-scoped SQLite table and lists them with
 * an optional freshness filter, optional ordering and a fixed result limit. hydrate loads the
 * title and timestamp for one uid, and saveOrDelete writes or removes that row. queryResultSet
 * builds the listing query from the filter, the sort and the configured limit.
 */
package com.veldevan.shop.model

import com.veldevan.kernel.SqliteDB
import com.veldevan.kernel.SqliteResultSet
import java.util.Date

class TrendingSearch : DataObject {

    override val tableName: String
        get() = "trending_search"

    override val sources: List<DataObjectSource>
        get() = mutableListOf(DataObjectSource.Local)

    override val scope: DataObjectScope
        get() = DataObjectScope.Region

    private var title: String? = null

    private var timestamp: Date? = null

    constructor(context: ModelContext?, uid: String, source: DataObjectSource?): super(context, uid, source)

    constructor(perspectiveObject: DataObject?): super(perspectiveObject)

    override fun hydrate(): Boolean {
        // Returns false only when there is no database; a missing row still counts as hydrated,
        // with a null title and timestamp.
        val db = context?.getDatabaseFor(this) ?: return false
        val resultSet = db.query("SELECT title, timestamp FROM main.$tableName WHERE uid = ?", uid)
        if (resultSet.next()) {
            title = resultSet.getString(0)
            timestamp = resultSet.getDate(1)
        }
        resultSet.close()
        return true
    }

    override fun saveOrDelete(isDeleting: Boolean) {
        // Hydrating first loads any stored timestamp, so saving again does not reset it to the
        // current time.
        ensureHydrated()
        val db = context?.getDatabaseFor(this) ?: return
        when (isDeleting) {
            true -> db.execute("DELETE FROM main.$tableName WHERE uid = ?", uid)
            else -> {
                // Only a record with no timestamp gets the current time, and that time stays fixed
                // on later saves.
                if (timestamp == null) { timestamp = Date() }
                val params = mutableListOf<Any?>()
                params.addParam(uid)
                params.addParam(title)
                params.addParam(timestamp)
                db.execute("REPLACE INTO main.$tableName" +
                        "(uid, title, timestamp) " +
                        "VALUES (?, ?, ?)", params)

            }
        }
    }

    override fun deleteAll() {
        context?.getDatabaseFor(this)?.execute("DELETE FROM main.$tableName WHERE 1")
    }

    override fun create(context: ModelContext?, uid: String, source: DataObjectSource?): DataObject {
        return TrendingSearch(context, uid, source)
    }

    protected override fun queryResultSet(filter: DataObjectFilter?, sort: DataObjectSort?): SqliteResultSet {
        val db = context?.getDatabaseFor(this) ?: return SqliteResultSet()
        val params = mutableListOf<Any?>()
        var baseQuery = "SELECT * FROM $tableName"
        var whereQueryString = ""
        // Every listing is capped at the configured maximum, whether or not a filter is set.
        var limitString = " LIMIT " + Config.instance.maximumTrendingSearchResults

        // When isDiscounted is true, the query keeps entries saved after the staleness cutoff;
        // when false, it keeps entries at or before it. For example, with a staleness of 3600
        // seconds, the cutoff is one hour before now.
        filter?.isDiscounted?.apply {
            whereQueryString += if (whereQueryString.length > 0) " AND" else " WHERE"
            whereQueryString += if (this) " timestamp > ?" else " timestamp <= ?"
            // cutoff between fresh and stale entries
            params.addParam(Date(System.currentTimeMillis() - Config.instance.trendingSearchStalenessSeconds * 1000L))
        }

        // The default sort orders by first save time, so the limit keeps the first entries in that order.
        val orderString = sort?.takeIf { it.name == DataObjectSort.SortName.Default }?.let { " ORDER BY timestamp ${it.direction.value}, uid" } ?: ""

        // The parts join as base, WHERE, ORDER BY and then LIMIT, which is the order SQL requires.
        return db.query("${baseQuery}${whereQueryString}${orderString}${limitString}", params)
    }

    fun createTable(db: SqliteDB) {
        if (!db.tableExists(tableName)) {
            db.execute("\n" +
                    "                      CREATE TABLE IF NOT EXISTS $tableName (\n" +
                    "                      uid TEXT PRIMARY KEY NOT NULL,\n" +
                    "                      title TEXT,\n" +
                    "                      timestamp DATE NOT NULL\n" +
                    "                    )\n" +
                    "                    ")
        }
    }
}
