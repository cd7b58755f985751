/*
 * Keeps applied filters as key/value pairs with a timestamp in a region-scoped Local table keyed
 * by uid. Reading timestamp loads the row on demand through ensureHydrated, and saveOrDelete
 * writes or deletes that row. queryResultSet returns the uids that match an optional key and
 * value.
 */
package com.veldevan.shop.model

import com.veldevan.kernel.SqliteDB
import com.veldevan.kernel.SqliteResultSet
import java.util.Date
import java.util.concurrent.Semaphore

class AppliedFilter : DataObject {
    private var key: String? = null

    private var value: String? = null

    private var storedTimestamp: Date? = null

    /**
     * Triggers hydration on first access; stays null when no row exists for this uid.
     */
    val timestamp: Date?
        get() {
            ensureHydrated()

            return storedTimestamp
        }

    override val tableName: String
        get() = "applied_filter"

    override val scope: DataObjectScope
        get() = DataObjectScope.Region

    override val sources: List<DataObjectSource>
        get() = listOf(DataObjectSource.Local)

    private val saving = Semaphore(1)

    override fun deleteAll() {
        // Removes every row, not just this uid's, from the database chosen for this object.
        context?.getDatabaseFor(this)?.execute("DELETE FROM main." + tableName)
    }

    override fun exists(db: SqliteDB, uid: String): Boolean {
        return db.queryString(
            "SELECT uid FROM main.applied_filter WHERE uid = ?",
            uid
        ) != null
    }

    override fun hydrate(): Boolean {
        val db = context?.getDatabaseFor(this) ?: return false

        val resultSet = db.rawQuery(
            "SELECT key, value, timestamp FROM main.${tableName} WHERE uid = ?",
            uid
        )

        if (resultSet.next()) {
            key = resultSet.getString(0) // key
            value = resultSet.getString(1) // value
            storedTimestamp = resultSet.getDate(2) // timestamp
        }

        resultSet.close()

        return true
    }

    override fun saveOrDelete(delete: Boolean) {
        // Loads the stored values first, because REPLACE overwrites all four columns.
        ensureHydrated()

        val db = context?.getDatabase(DataObjectSource.Local, DataObjectScope.Region) ?: return

        if (delete) {
            db.execute("DELETE FROM main.applied_filter WHERE uid = ?", uid)

            return
        }

        val sql = "REPLACE INTO main.${tableName}(uid, key, value, timestamp)" +
                " VALUES (?, ?, ?, ?)"
        // Arguments are added in the same order as the column list: uid, key, value, timestamp.
        val args = mutableListOf<Any?>()
        args.addItem(uid)
        args.addItem(key)
        args.addItem(value)
        args.addItem(storedTimestamp)

        db.execute(sql, args)
    }

    override fun create(context: ModelContext?, uid: String, source: DataObjectSource?): DataObject {
        return AppliedFilter(context, uid, source)
    }

    override fun queryResultSet(filter: DataObjectFilter?, sort: DataObjectSort?): SqliteResultSet {
        val db = context?.getDatabaseFor(this) ?: return SqliteResultSet()
        val bindParams = mutableListOf<Any?>()
        val whereClause = StringBuilder("")

        // hoursText is matched against the key column and orderNumber against value; with both set
        // the clause is " WHERE af.key = ? AND af.value = ?" with parameters [hoursText,
        // orderNumber].
        filter?.hoursText?.let { key ->
            whereClause.append(if (whereClause.length > 0) " AND" else " WHERE")
            whereClause.append(" af.key = ?")
            bindParams.addItem(key)
        }

        filter?.orderNumber?.let { value ->
            whereClause.append(if (whereClause.length > 0) " AND" else " WHERE")
            whereClause.append(" af.value = ?")
            bindParams.addItem(value)
        }

        // Without any filter values every stored uid is returned.
        val resultSet = db.rawQuery(
            "SELECT DISTINCT af.uid FROM main.applied_filter AS af${whereClause}",
            bindParams
        )

        return resultSet
    }

    constructor(modelContext: ModelContext?, uid: String, source: DataObjectSource?) : super(modelContext, uid, source)

    constructor(contextBearer: DataObject?) : super(contextBearer)
}
