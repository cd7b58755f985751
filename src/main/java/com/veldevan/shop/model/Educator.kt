/*
 * Maps educator rows, found by uid in the region-scoped educator table, onto an object holding
 * first and last names, their nocase forms, an id and a timestamp. hydrate loads those columns,
 * and saveOrDelete either deletes the row or writes every column back with REPLACE. Because
 * REPLACE rewrites all columns, ensureHydrated runs before the write so the fields hold stored
 * values. queryResultSet builds a SELECT DISTINCT of uids, optionally joined to booking_educator
 * for a registration filter and ordered by name.
 */
package com.veldevan.shop.model

import com.veldevan.kernel.SqliteDB
import com.veldevan.kernel.SqliteResultSet
import java.util.Date
import java.util.concurrent.Semaphore

class Educator : DataObject {
    private val mutex = Semaphore(1)

    private var firstName: String? = null
    private var firstNameNocase: String? = null
    private var lastName: String? = null
    private var lastNameNocase: String? = null
    private var veldevanId: String? = null
    private var timestamp: Date? = null

    constructor(contextBearer: DataObject?) : super(contextBearer)
    constructor(modelContext: ModelContext?, uid: String, source: DataObjectSource?) : super(modelContext, uid, source)

    override val sources: List<DataObjectSource>
        get() = listOf(DataObjectSource.Local)

    override val scope: DataObjectScope
        get() = DataObjectScope.Region

    override val tableName: String
        get() = "educator"

    /**
     * Returns false only when no database is available. Otherwise it returns true even when no row
     * matches, and then the fields keep their previous values. Indexes 0 to 5 follow the column
     * order in the SELECT.
     */
    override fun hydrate(): Boolean {
        val db = context?.getDatabaseFor(this)
        if (db == null) return false
        val resultSet = db.query(
                "SELECT first_name, first_name_nocase, last_name, last_name_nocase, veldevan_id, timestamp FROM main.${tableName} WHERE uid = ?",
                uid
        )
        if (resultSet.next()) {
            firstName = resultSet.getString(0)
            firstNameNocase = resultSet.getString(1)
            lastName = resultSet.getString(2)
            lastNameNocase = resultSet.getString(3)
            veldevanId = resultSet.getString(4)
            timestamp = resultSet.getDate(5)
        }
        resultSet.close()
        return true
    }

    /**
     * True when a row with this uid is present in the given database, whatever its other columns
     * hold.
     */
    override fun exists(db: SqliteDB, uid: String): Boolean {
        return db.queryString("SELECT uid FROM main.${tableName} WHERE uid = ?", uid) != null
    }

    /**
     * Without a database this silently does nothing, for both delete and save.
     */
    override fun saveOrDelete(delete: Boolean) {
        ensureHydrated()
        val db = context?.getDatabaseFor(this)
        if (db == null) return
        if (delete) db.execute("DELETE FROM main.${tableName} WHERE uid = ?", uid)
        else {
            // Only an unset timestamp is filled, so a hydrated row keeps its stored time across
            // later saves.
            if (timestamp == null) timestamp = Date()
            db.execute("REPLACE INTO main.${tableName} (uid, first_name, first_name_nocase, last_name, last_name_nocase, veldevan_id, timestamp) VALUES (?, ?, ?, ?, ?, ?, ?)",
                    uid, firstName, firstNameNocase, lastName, lastNameNocase, veldevanId, timestamp)
        }
    }

    override fun create(context: ModelContext?, uid: String, source: DataObjectSource?): DataObject {
        return Educator(context, uid, source)
    }

    override fun deleteAll() {
        val db = context?.getDatabaseFor(this)
        // WHERE 1 matches every row in the table.
        db?.execute("DELETE FROM main.${tableName} WHERE 1")
    }

    override fun queryResultSet(filter: DataObjectFilter?, sort: DataObjectSort?): SqliteResultSet {
        // Without a database this returns a default-constructed result set instead of querying.
        val db = context?.getDatabaseFor(this) ?: return SqliteResultSet()
        val params = arrayListOf<Any>()
        val join = StringBuilder("")
        val condition = StringBuilder("")
        val order = StringBuilder("")
        // DataObjectFilter
        val registrationId = filter?.registrationId
        if (registrationId != null) {
            join.append(" JOIN booking_educator AS be ON e.uid = be.educator_uid")
            // The first clause opens with WHERE and any later one with AND. With a registration id
            // the query becomes "SELECT DISTINCT e.uid FROM main.educator AS e JOIN
            // booking_educator AS be ON e.uid = be.educator_uid WHERE be.booking_uid = ?".
            condition.append(if (condition.length > 0) " AND" else " WHERE")
            condition.append(" be.booking_uid = ?")
            params.add(registrationId)
        }
        // DataObjectSort
        if (sort != null) {
            // The raw keyword is spliced in, so a Name sort with DESCENDING adds " ORDER BY
            // first_name_nocase DESC, last_name_nocase DESC". Only Default and Name add any
            // ordering.
            val direction = sort.direction.rawValue
            when (sort.name) {
                DataObjectSort.SortName.Default,
                DataObjectSort.SortName.Name -> order.append(" ORDER BY first_name_nocase $direction, last_name_nocase $direction")
                // unsupported sort names leave the query unordered
                DataObjectSort.SortName.Date,
                DataObjectSort.SortName.LastName,
                DataObjectSort.SortName.Distance,
                DataObjectSort.SortName.ErrorCount,
                DataObjectSort.SortName.Price -> "$sort is not supported"
                else -> "$sort is not supported"
            }
        }
        // DISTINCT keeps each educator uid once even if the join yields several rows for it.
        return db.query(
                "SELECT DISTINCT e.uid FROM main.${tableName} AS e" +
                        join.toString() +
                        condition.toString() +
                        order.toString(), params
        )
    }



}
