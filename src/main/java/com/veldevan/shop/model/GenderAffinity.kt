/*
 * Stores male, female and all affinity values with a timestamp in the region-scoped
 * gender_affinity table. Loading, saving and deleting follow the same uid-keyed pattern as the
 * other data objects. singular reaches the instance stored under a fixed uid, and DominantAffinity
 * compares its three values to pick one Affinity.
 */
package com.veldevan.shop.model

import com.veldevan.kernel.SqliteDB
import com.veldevan.kernel.SqliteResultSet
import java.util.Date
import java.util.concurrent.Semaphore
import kotlin.math.roundToInt

class GenderAffinity : DataObject {
    private val mutex = Semaphore(1)

    private var maleAffinity: Double? = null

    private var femaleAffinity: Double? = null

    private var allAffinity: Double? = null

    private var timestamp: Date? = null

    constructor(contextBearer: DataObject?) : super(contextBearer)
    constructor(modelContext: ModelContext?, uid: String, source: DataObjectSource?) : super(modelContext, uid, source)

    override val sources: List<DataObjectSource>
        get() = listOf(DataObjectSource.Local)

    override val scope: DataObjectScope
        get() = DataObjectScope.Region

    override val tableName: String
        get() = "gender_affinity"

    /**
     * Returns true whenever a database exists, even if no row matched; fields then keep their
     * previous values. Indexes 0 to 3 follow the SELECT column order.
     */
    override fun hydrate(): Boolean {
        val db = context?.getDatabaseFor(this)
        if (db == null) return false
        val resultSet = db.query(
                "SELECT male_affinity, female_affinity, all_affinity, timestamp FROM main.${tableName} WHERE uid = ?",
                uid
        )
        if (resultSet.next()) {
            maleAffinity = resultSet.getDouble(0)
            femaleAffinity = resultSet.getDouble(1)
            allAffinity = resultSet.getDouble(2)
            timestamp = resultSet.getDate(3)
        }
        resultSet.close()
        return true
    }

    override fun exists(db: SqliteDB, uid: String): Boolean {
        return db.queryString("SELECT uid FROM main.${tableName} WHERE uid = ?", uid) != null
    }

    override fun saveOrDelete(delete: Boolean) {
        ensureHydrated()
        val db = context?.getDatabaseFor(this)
        if (db == null) return
        if (delete) db.execute("DELETE FROM main.${tableName} WHERE uid = ?", uid)
        else {
            if (timestamp == null) timestamp = Date()
            db.execute("REPLACE INTO main.${tableName} (uid, male_affinity, female_affinity, all_affinity, timestamp) VALUES (?, ?, ?, ?, ?)",
                    uid, maleAffinity, femaleAffinity, allAffinity, timestamp)
        }
    }

    override fun create(context: ModelContext?, uid: String, source: DataObjectSource?): DataObject {
        return GenderAffinity(context, uid, source)
    }

    override fun deleteAll() {
        val db = context?.getDatabaseFor(this)
        db?.execute("DELETE FROM main.${tableName} WHERE 1")
    }

    /**
     * The filter and sort are not applied; the query returns the uid of every row in the table.
     */
    override fun queryResultSet(filter: DataObjectFilter?, sort: DataObjectSort?): SqliteResultSet {
        val db = context?.getDatabaseFor(this) ?: return SqliteResultSet()
        return db.query("SELECT DISTINCT pi.uid FROM main.${tableName} AS pi")
    }

    // Uid of the single shared instance holding the affinity values.
    private val singularUid: String = "__singular__"
    /**
     * Each access calls get with the fixed uid again; this class keeps no cached reference to the
     * result.
     */
    val singular: GenderAffinity
        get() = get(this, singularUid)

    // The affinity with the highest rounded value; a tie for first place gives All.
    fun DominantAffinity(): Affinity {
        // A null or negative value counts as 0 before rounding, so the values -2.0, null and 0.4
        // all rank as 0.
        ensureHydrated()
        val sorted = mapOf(
            Pair(Affinity.Male.rawValue, Math.max(maleAffinity ?: 0.0, 0.0).roundToInt()),
            Pair(Affinity.Female.rawValue, Math.max(femaleAffinity ?: 0.0, 0.0).roundToInt()),
            Pair(Affinity.All.rawValue, Math.max(allAffinity ?: 0.0, 0.0).roundToInt())
        ).toList().sortedByDescending { it.second }
        // A tie at the top returns All. For example, male 0.6 and female 1.4 both round to 1, so
        // the result is All. Male 2.6 and female 1.2 round to 3 and 1, so the result is Male.
        if (sorted[0].second != sorted[1].second) {
            // Maps the winning raw string back to its enum constant.
            for (affinity in Affinity.values()) if (affinity.rawValue == sorted[0].first) return affinity
        }
        return Affinity.All
    }

    /**
     * The raw values match the keys used in DominantAffinity's map.
     */
    enum class Affinity(val rawValue: String) {
        Female("female"),
        Male("male"),
        All("all");

        companion object
    }

    companion object
}
