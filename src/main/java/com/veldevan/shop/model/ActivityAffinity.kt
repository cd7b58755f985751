/*
 * Persists a score and timestamp for each uid in the activity_affinity table as a local,
 * region-scoped data object. hydrate loads both fields for the object's uid, saveOrDelete writes
 * them back with REPLACE or removes the row, and queryResultSet lists uids, optionally ordered by
 * score. Except for exists, which is given its database, each access goes through the context.
 * Without a context, hydrate returns false, queries return an empty result set, and saves and
 * deletes do nothing.
 */
package com.veldevan.shop.model

import com.veldevan.kernel.SqliteDB
import com.veldevan.kernel.SqliteResultSet
import java.util.Date
import java.util.concurrent.Semaphore

public class ActivityAffinity : DataObject, Affinity {
    private var score: Double? = null
    private var timestamp: Date? = null

    constructor(context: ModelContext?, uid: String, source: DataObjectSource?) : super(context, uid, source)

    constructor(contextBearer: DataObject?) : super(contextBearer)

    init {
        Semaphore(1)
    }

    override fun deleteAll() {
        val db = context?.getDatabaseFor(this)
        db?.execute("DELETE FROM main.activity_affinity WHERE 1")
    }

    public override fun create2(context: ModelContext?, uid: String, source: DataObjectSource?): DataObject {
        return ActivityAffinity(context, uid, source)
    }

    override fun exists(db: SqliteDB, uid: String): Boolean {
        val s = db.queryString("SELECT uid FROM main.activity_affinity WHERE uid = ?", uid)
        return s != null
    }

    override val scope: DataObjectScope
        get() = DataObjectScope.Region

    protected override fun hydrate(): Boolean {
        val db = context?.getDatabaseFor(this) ?: return false
        // If no row matches the uid, score and timestamp keep their current values and hydrate
        // still returns true.
        val rs = db.rawQuery("SELECT score, timestamp FROM main.$tableName WHERE uid = ?", uid)
        if (rs.next()) {
            score = rs.getDouble(0)
            timestamp = rs.getDate(1)
        }
        rs.close()
        return true
    }

    override val tableName: String
        get() = "activity_affinity"

    protected override fun queryResultSet(filter: DataObjectFilter?, sort: DataObjectSort?): SqliteResultSet {
        val db = context?.getDatabaseFor(this) ?: return SqliteResultSet()
        val params: MutableList<Any?> = mutableListOf()
        // Selects distinct uids from the whole table; no filter is applied, so params stays empty.
        var sql = "SELECT DISTINCT aa.uid FROM main.$tableName AS aa"
        val where = StringBuilder("")
        if (sort != null) {
            val direction = sort.direction.value
            when (sort.name) {
                // Only the first sort name adds ORDER BY aa.score with the sort's direction; any
                // other sort leaves the query unordered.
                DataObjectSort.SortName.values()[0] -> {
                    where.append(if (where.length == 0) " ORDER BY" else ",").append(" aa.score ").append(direction)
                }
                else -> "$sort is not supported for ActivityAffinity"
            }
        }
        sql += where

        return db.rawQuery(sql, params)
    }

    override fun saveOrDelete(isDeleting: Boolean) {
        ensureHydrated()

        val db = context?.getDatabaseFor(this)
                ?: return

        if (isDeleting) {
            db.execute("DELETE FROM main.activity_affinity WHERE uid = ?", uid)
            return
        }

        // A missing timestamp is filled with the current time before the row is written.
        if (timestamp == null) timestamp = Date()
        db.execute("REPLACE INTO main.$tableName (uid, score, timestamp) VALUES (?, ?, ?)", uid, score, timestamp)
    }

    override val sources: List<DataObjectSource>
        get() = listOf(DataObjectSource.Local)
}
