/*
 * Keeps one guest preference, an origin, key and value tied to a profile uid, in a local SQLite
 * table with Region scope. hydrate fills the private fields from the row with this uid.
 * saveOrDelete calls ensureHydrated before it writes the full row with REPLACE or deletes it.
 * exists checks for a uid with a direct query, and queryResultSet builds a uid query from up to
 * three equality filters joined with AND.
 */
package com.veldevan.shop.model

import com.veldevan.kernel.SqliteDB
import com.veldevan.kernel.SqliteResultSet
import com.veldevan.shop.util.getLength

class GuestPreference : DataObject {
    constructor(modelContext: ModelContext?, uid: String, source: DataObjectSource?) : super(modelContext, uid, source)

    constructor(contextBearer: DataObject?) : super(contextBearer)

    override val tableName: String
        get() = "guest_preference"

    private var origin: String? = null
    private var key: String? = null
    private var value: String? = null
    private var profileUid: String? = null

    override val scope: DataObjectScope
        get() = DataObjectScope.Region

    override val sources: List<DataObjectSource>
        get() = listOf(DataObjectSource.Local)

    override fun deleteAll() {
        context?.getDatabaseFor(this)?.apply {
            execute("DELETE FROM main.$tableName")
        }
    }

    override fun exists(db: SqliteDB, uid: String): Boolean {
        // Any non-null uid that is read back counts as the row being present.
        val uidFromDB = db.queryString("SELECT uid FROM main.$tableName WHERE uid = ?", uid)
        return uidFromDB != null
    }

    /**
     * This is where all the data in the row gets brought into memory. If a field isn't
     * fetched in the query, then there's no point setting it on the instance.
     */
    override fun hydrate(): Boolean {
        val db = context?.getDatabaseFor(this) ?: return false

        val rs = db.rawQuery("SELECT origin, key, value, profile_uid FROM main.$tableName WHERE uid = ?", uid)
        // A missing row leaves the fields unchanged, but the method still returns true.
        if (rs.next()) {
            origin = rs.getString(0)
            key = rs.getString(1)
            value = rs.getString(2)
            profileUid = rs.getString(3)
        }
        rs.close()
        return true
    }

    override fun saveOrDelete(delete: Boolean) {
        ensureHydrated() // Make sure all the values are hydrated.

        // Opens the Local, Region database directly, matching the sources and scope declared
        // above, instead of calling getDatabaseFor.
        val db = context
            ?.getDatabase(DataObjectSource.Local, DataObjectScope.Region)
            ?: return

        if (delete) {
            db.execute("DELETE FROM main.$tableName WHERE uid = ?", uid)
        } else {
            val statement =
                "REPLACE INTO main.$tableName(uid, origin, key, value, profile_uid) VALUES (?, ?, ?, ?, ?)"
            // The values are added in column order so they line up with the five placeholders.
            val args = mutableListOf<Any?>().also {
                addToList(it, uid)
                addToList(it, origin)
                addToList(it, key)
                addToList(it, value)
                addToList(it, profileUid)
            }

            db.execute(statement, args)
        }
    }

    override fun create2(context: ModelContext?, uid: String, source: DataObjectSource?) =
        GuestPreference(context, uid, source)

    override fun queryResultSet(filter: DataObjectFilter?, sort: DataObjectSort?): SqliteResultSet {
        val db = context?.getDatabaseFor(this) ?: return SqliteResultSet()

        val args = mutableListOf<Any?>()
        var cteJoin = "SELECT DISTINCT gp.uid FROM main.$tableName AS gp"
        var whereClause = ""

        // Each filter that is present adds one condition and one argument in the same order. For
        // example, hoursText "a" with yearText "b" gives " WHERE gp.key = ? AND gp.origin = ?"
        // with the args [a, b].
        filter?.hoursText?.also { key ->
            whereClause += (if (whereClause.getLength() > 0) " AND" else " WHERE") +
                " gp.key = ?"
            args.add(key)
        }

        // orderNumber is compared with the value column, not with an order field.
        filter?.orderNumber?.also { key ->
            whereClause += (if (whereClause.getLength() > 0) " AND" else " WHERE") +
                " gp.value = ?"
            args.add(key)
        }

        filter?.yearText?.also { order_uid ->
            whereClause += (if (whereClause.getLength() > 0) " AND" else " WHERE") +
                " gp.origin = ?"
            args.add(order_uid)
        }

        return db.rawQuery(cteJoin + whereClause, args)
    }
}
