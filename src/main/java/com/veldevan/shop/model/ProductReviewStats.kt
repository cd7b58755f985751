/*
 * Persists per-uid review statistics, an average fit and a timestamp, in a local, region-scoped
 * SQLite table. createTable must run before the other calls touch the table. hydrate loads the two
 * fields from the row matching uid, and saveOrDelete writes them back or removes that row.
 * queryResultSet lists every uid, optionally sorted.
 */
package com.veldevan.shop.model

import com.veldevan.kernel.SqliteDB
import com.veldevan.kernel.SqliteResultSet
import java.util.Date
import java.util.concurrent.Semaphore

class ProductReviewStats : DataObject {

    constructor(modelContext: ModelContext?, uid: String, source: DataObjectSource?) : super(modelContext, uid, source)
    constructor(contextBearer: DataObject?) : super(contextBearer)

    init {
        // The semaphore is created but not stored.
        Semaphore(1)
    }

    override val scope: DataObjectScope
        get() = DataObjectScope.Region

    override val sources: List<DataObjectSource>
        get() = listOf( DataObjectSource.Local )

    override val tableName: String
        get() = "product_review_stats"

    private var averageFit: Double? = null

    private var timestamp: Date? = null

    override fun deleteAll() {
        // Removes every row in the table, and does nothing when no database is reachable.
        context?.getDatabaseFor(this)?.run {
            execute("DELETE FROM main." + tableName)
        }
    }

    override fun exists(db: SqliteDB, uid: String): Boolean {
        return db.queryString("SELECT uid FROM main." + tableName + " WHERE uid = ? LIMIT 1",
                uid) != null
    }

    override fun hydrate(): Boolean {
        val db = context?.getDatabaseFor(this) ?: return false
        db.query("SELECT " + "average_fit" + ", " + "timestamp" +
                " FROM main." + tableName +
                " WHERE uid = ?",
                uid).run {
            // If no row matches, the fields keep their prior values and the call still returns
            // true; false means no database was reachable.
            if (next()) {
                averageFit = getDouble(0)
                timestamp = getDate(1)
            }
            close()
        }
        return true
    }

    override fun saveOrDelete(delete: Boolean) {
        ensureHydrated()

        val db = context?.getDatabaseFor(this) ?: return

        if (delete) {
            db.execute("DELETE FROM main." + tableName + " WHERE uid = ?",
                    uid)
        } else {
            // REPLACE overwrites any row that has the same uid, the primary key, with the
            // in-memory fields; timestamp must be non-null, or the NOT NULL column rejects the
            // write.
            db.execute("REPLACE INTO main." + tableName + " (uid, average_fit, timestamp)" +
                    " VALUES (?, ?, ?)",
                    uid, averageFit, timestamp)
        }
    }

    override fun create2(context: ModelContext?, uid: String, source: DataObjectSource?): DataObject {
        return ProductReviewStats(context, uid, source)
    }

    override fun queryResultSet(filter: DataObjectFilter?, sort: DataObjectSort?): SqliteResultSet {
        val db = context?.getDatabaseFor(this) ?: return SqliteResultSet()
        val params = ArrayList<Any>()

        var sql = "SELECT DISTINCT uid FROM main." + tableName + " AS sc"

        val sqlExtra = StringBuilder("")
        // Only the Position sort adds ordering, by uid in the sort's direction; no filter is
        // applied, so params stays empty.
        when (sort?.name) {
            DataObjectSort.SortName.Position -> sqlExtra.append(" ORDER BY " + "uid" + " " + sort?.direction?.value)

            null -> {}

            else -> "$sort is not supported"
        }

        sql += sqlExtra

        return db.query(sql, params)
    }

    fun createTable(db: SqliteDB) {
        // Creates the table only when it is missing, so repeated calls leave an existing table
        // untouched; average_fit may be null, but timestamp may not.
        if (!db.tableExists(tableName)) {
            db.execute(
                    "CREATE TABLE " + tableName +
                            " (uid TEXT PRIMARY KEY, " +
                            "average_fit DOUBLE DEFAULT NULL, " +
                            "timestamp TIME NOT NULL )" )
        }
    }

}
