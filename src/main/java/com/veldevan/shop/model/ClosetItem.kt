package com.veldevan.shop.model

import com.veldevan.kernel.SqliteDB
import com.veldevan.kernel.SqliteResultSet
import java.util.Date
import java.util.concurrent.Semaphore

internal class ClosetItem : DataObject {
    constructor(modelContext: ModelContext?, uid: String, source: DataObjectSource?) : super(modelContext, uid, source)

    constructor(contextBearer: DataObject?) : super(contextBearer)

    override val scope: DataObjectScope
        get() = DataObjectScope.Region
    override val sources: List<DataObjectSource>
        get() = listOf(DataObjectSource.Local)

    override val tableName: String
        get() = "closet_item"

    override fun create(context: ModelContext?, uid: String, fetchSource: DataObjectSource?): DataObject {
        return ClosetItem(context, uid, fetchSource)
    }

    /**
     * A row counts as existing only if the lookup by uid returns a value.
     */
    override fun exists(db: SqliteDB, uid: String): Boolean {
        val result = db.queryString("SELECT uid FROM main.${tableName} WHERE uid = ?", uid)
        return result != null
    }

    /**
     * Clears every closet item in the main database, not just this one.
     */
    override fun deleteAll() {
        val db = context?.getDatabaseFor(this)
        db?.execute("DELETE FROM main.${tableName}")
    }

    /**
     * The filter is ignored and whereParams stays empty; only the sort changes the query.
     */
    override fun queryResultSet(filter: DataObjectFilter?, sort: DataObjectSort?): SqliteResultSet {
        val db = context?.getDatabaseFor(this) ?: return SqliteResultSet()

        val whereParams = mutableListOf<Any?>()

        var conditionsAndSort = ""

        sort?.let {
            val dir = it.direction.name
            // Popularity and SaveDate both order by purchase date, with uid breaking ties so equal
            // dates keep a fixed order. Other sort names are logged and leave the rows unsorted.
            when (it.name) {                
                DataObjectSort.SortName.Popularity, DataObjectSort.SortName.SaveDate -> {
                    // The direction's enum name goes into the SQL unchanged, so it must read as a
                    // valid SQL order keyword.
                    val order = if (conditionsAndSort.count() == 0) " ORDER BY" else ","
                    conditionsAndSort += "$order ci.purchase_date ${dir}, ci.uid"
                }

                DataObjectSort.SortName.Category,
                DataObjectSort.SortName.HexColor,
                DataObjectSort.SortName.Name,
                DataObjectSort.SortName.Uid,
                DataObjectSort.SortName.Price -> {
                    logSortError(sort, " is not supported")
                }
                else -> logSortError(sort, " is not supported")
            }
        }

        val sql = "SELECT DISTINCT ci.uid FROM main.${tableName} AS ci${conditionsAndSort}"

        return db.query(sql, whereParams)
    }

    private var purchaseDate: Date? = null
    private var timestamp: Date? = null

    private val semaph = Semaphore(1)

    /**
     * Returns true even when no row matches; the fields then stay null.
     */
    override fun hydrate(): Boolean {
        val db = context?.getDatabaseFor(this) ?: return false
        val rs = db.query("SELECT purchase_date, timestamp FROM main.${tableName} WHERE uid = ?", this.uid)
        if (rs.next()) {
            purchaseDate = rs.getDate(0)
            timestamp = rs.getDate(1)
        }
        rs.close()
        return true
    }

    override fun saveOrDelete(delete: Boolean) {
        // REPLACE rewrites every column, so stored values are loaded first; otherwise unloaded
        // fields would be written back as null.
        ensureHydrated()

        val db = context?.getDatabaseFor(this) ?: return
        if (delete) {
            db.execute("DELETE FROM main.${tableName} WHERE uid = ?", uid)
        } else {
            // The timestamp is set on the first save only and kept on later saves.
            timestamp ?: run { timestamp = Date() }

            db.execute("REPLACE INTO main.${tableName} (uid, purchase_date, timestamp) VALUES (?, ?, ?)", uid,
                purchaseDate,
                timestamp,
            )
        }
    }
}
