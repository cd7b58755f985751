/*
 * Persists single beacon sightings (uuid, major, minor, proximity, timestamp) in the local
 * beacon_sighting table, scoped per region. hydrate loads one row by uid, saveOrDelete removes or
 * rewrites it, and queryResultSet lists uids with an optional timestamp cutoff and sort. Proximity
 * is read back by case-insensitive enum name, falling back to Unknown. All database access goes
 * through the model context; without a database hydrate returns false, saveOrDelete writes nothing
 * and queryResultSet returns an empty result set.
 */
package com.veldevan.shop.model

import com.veldevan.kernel.SqliteDB
import com.veldevan.kernel.SqliteResultSet
import com.veldevan.shop.util.getLength
import java.util.Date

class BeaconSighting : DataObject {
    var uuid: String? = null
    var major: Int = 0
    var minor: Int = 0
    var timestamp: Date? = null
    var proximity: BeaconProximity = BeaconProximity.Unknown

    constructor(modelContext: ModelContext?, uid: String, source: DataObjectSource?) : super(modelContext, uid, source)

    constructor(contextBearer: DataObject?) : super(contextBearer)

    override val scope: DataObjectScope
        get() = DataObjectScope.Region

    override val sources: List<DataObjectSource>
        get() = listOf(DataObjectSource.Local)

    override val tableName: String
        get() = "beacon_sighting"

    override fun exists(db: SqliteDB, uid: String): Boolean {
        return db.queryString("SELECT uid FROM main.$tableName WHERE uid = ?", uid) != null
    }

    /**
     * Returns false only when there is no database; when no row matches it still returns true and
     * the fields keep their current values.
     */
    override fun hydrate(): Boolean {
        val db = context?.getDatabaseFor(this) ?: return false
        val rs = db.rawQuery("SELECT uuid, major, minor, proximity, timestamp FROM main.$tableName WHERE uid = ?", uid)
        if (rs.next()) {
            uuid = rs.getString(0)
            major = rs.getInt(1)
            minor = rs.getInt(2)
            val proximityName = rs.getString(3)
            // "near" and "NEAR" both give Near; a null or unrecognized name gives Unknown.
            proximity = BeaconProximity.values().firstOrNull { it.name.equals(proximityName, ignoreCase = true) }
                ?: BeaconProximity.Unknown
            timestamp = rs.getDate(4)
        }
        rs.close()
        return true
    }

    override fun saveOrDelete(delete: Boolean) {
        // REPLACE rewrites every column, so the fields must hold their full values before writing.
        ensureHydrated()
        val db = context?.getDatabaseFor(this) ?: return
        if (delete) {
            db.execute("DELETE FROM main.$tableName WHERE uid = ?", uid)
        } else {
            // A null timestamp is stored as the current time.
            db.execute("REPLACE INTO main.$tableName (uid, uuid, major, minor, proximity, timestamp) VALUES (?, ?, ?, ?, ?, ?)",
                uid, uuid, major, minor, proximity, timestamp ?: Date())
        }
    }

    override fun create(context: ModelContext?, uid: String, source: DataObjectSource?): DataObject {
        return BeaconSighting(context, uid, source)
    }

    override fun queryResultSet(filter: DataObjectFilter?, sort: DataObjectSort?): SqliteResultSet {
        val db = context?.getDatabaseFor(this) ?: return SqliteResultSet()
        val args = arrayListOf<Any>()
        var sql = "SELECT DISTINCT uid FROM $tableName"
        var append = ""
        // modifiedDate acts as a cutoff: only sightings with timestamps strictly before it are
        // listed, and it is the only filter field read.
        filter?.modifiedDate?.let {
            append += if (append.getLength() > 0) " AND" else " WHERE"
            append += " timestamp < ?"
            addToList(args, it)
        }
        sql += append
        if (sort != null) {
            val direction = sort.direction.value
            // branches follow the ordinal of DataObjectSort.SortName
            when (sort.name.ordinal) {
                // Immediate through Far rank 0 to 2 and any other stored text ranks 3, so
                // ascending order lists the closest beacons first; ordinal 1 sorts by timestamp
                // instead.
                0, 2 -> sql += " ORDER BY CASE lower(proximity) WHEN 'immediate' THEN 0 WHEN 'near' THEN 1 WHEN 'far' THEN 2 ELSE 3 END $direction"
                1 -> sql += " ORDER BY timestamp $direction"
                3, 4, 5, 6 -> "$sort is not supported"
            }
        }
        return db.rawQuery(sql, args)
    }
}
