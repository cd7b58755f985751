/*
 * Keeps recommended sizes in a local SQLite table keyed by uid, and creates and upgrades that
 * table. hydrate loads one row by column name, and saveOrDelete deletes by uid or upserts every
 * field, stamping the current time when no timestamp is set. queryResultSet turns optional filter
 * fields and a sort into a uid query with bound parameters. migrate brings an existing table up to
 * the current columns and rebuilds it with composite uids when the older profile_server_uid column
 * is still there.
 */
package com.veldevan.shop.model

import com.veldevan.kernel.Logger
import com.veldevan.kernel.SqliteDB
import com.veldevan.kernel.SqliteResultSet
import java.util.Date

class RecommendedSize : DataObject {

    constructor(modelContext: ModelContext?, uid: String, source: DataObjectSource?) : super(modelContext, uid, source)

    constructor(contextBearer: DataObject?) : super(contextBearer)

    var sizeUid: String? = null

    var name: String? = null

    var timestamp: Date? = null

    var sizeType: BraSizeType? = null

    var quizVersion: String? = null

    var quizUid: String? = null

    var displayOrder: Int? = null

    override val tableName: String
        get() = "recommended_size"

    /**
     * Takes the table name as a parameter so migrate can build a temporary copy with the same
     * schema.
     */
    fun createTableSql(tableName: String): String =
        "CREATE TABLE $tableName (uid TEXT PRIMARY KEY,size_uid TEXT NOT NULL,name TEXT NOT NULL,timestamp TIME NOT NULL,size_type TEXT NOT NULL,quiz_uid TEXT DEFAULT NULL,quiz_version TEXT DEFAULT NULL,display_order INTEGER DEFAULT NULL)"

    override fun create(context: ModelContext?, uid: String, source: DataObjectSource?): DataObject =
        RecommendedSize(context, uid, source)

    override fun deleteAll() {
        // WHERE 1 matches every row, so the whole table is emptied.
        context?.localDB?.db?.execute("DELETE FROM $tableName WHERE 1")
    }

    override fun exists(db: SqliteDB, uid: String) = db.queryString(
        "SELECT uid FROM $tableName WHERE uid = ?",
        uid
    ) != null

    override fun hydrate(): Boolean {
        // Returns false only when no database is available; a missing row still returns true.
        val db = context?.localDB?.db ?: return false
        db.query(
            "SELECT size_uid, name, timestamp, size_type, quiz_version, quiz_uid, display_order FROM $tableName WHERE uid = ?",
            uid
        ).apply {
            if (next()) {
                sizeUid = getString(getColumnIndex("size_uid"))
                name = getString(getColumnIndex("name"))
                timestamp = getDate(getColumnIndex("timestamp"))
                // Maps the stored text back to BraSizeType by value; any other text gives null.
                sizeType = when (getString(getColumnIndex("size_type"))) {
                    BraSizeType.band.value -> BraSizeType.band
                    BraSizeType.numbered.value -> BraSizeType.numbered
                    BraSizeType.lettered.value -> BraSizeType.lettered
                    else -> null
                }
                quizVersion = getString(getColumnIndex("quiz_version"))
                quizUid = getString(getColumnIndex("quiz_uid"))
                displayOrder = getInt(getColumnIndex("display_order"))
            }
            close()
        }
        return true
    }

    override fun saveOrDelete(delete: Boolean) {
        ensureHydrated()
        val db = context?.localDB?.db ?: return
        if (delete) {
            db.execute("DELETE FROM $tableName WHERE uid = ?", uid)
        } else {
            // The NOT NULL timestamp column needs a value, so the first save stamps the current
            // time on the object, and later saves keep that time.
            if (timestamp == null) {
                timestamp = Date()
            }
            val sql = "REPLACE INTO $tableName(uid, size_uid, name, timestamp, size_type, quiz_version, quiz_uid, display_order) VALUES (?, ?, ?, ?, ?, ?, ?, ?)"
            // Arguments bind in the order of the column list; sizeType is stored as its value
            // string.
            db.execute(sql, uid, sizeUid, name, timestamp, sizeType?.value, quizVersion, quizUid, displayOrder)
        }
    }

    override val scope: DataObjectScope get() = DataObjectScope.Region

    override val sources: List<DataObjectSource> get() = listOf(DataObjectSource.Local)

    override fun queryResultSet(filter: DataObjectFilter?, sort: DataObjectSort?): SqliteResultSet {
        val db = context?.localDB?.db ?: return SqliteResultSet()
        val params = mutableListOf<Any?>()

        var sortQuery = ""
        var conditionsQuery = ""

        // Each present filter field adds one bound condition, e.g. braSize band with zipCode "q1"
        // gives " WHERE rs.size_type = ? AND rs.quiz_uid = ?" with params [band.value, "q1"].
        filter?.braSize?.also {
            val li = if (conditionsQuery.isEmpty()) " WHERE" else " AND"
            conditionsQuery += "$li rs.size_type = ?"
            params += it.value
        }

        filter?.zipCode?.also {
            val li = if (conditionsQuery.isEmpty()) " WHERE" else " AND"
            conditionsQuery += "$li rs.quiz_uid = ?"
            params += it
        }

        // Inside run, this is the addressLine value, which is compared with quiz_version.
        filter?.addressLine?.run {
            val li = if (conditionsQuery.isEmpty()) " WHERE" else " AND"
            conditionsQuery += "$li rs.quiz_version = ?"
            params += this
        }

        sort?.run {
            val directionString = direction.value
            // sortQuery is still empty here, so the clause always starts with ORDER BY.
            val li = if (sortQuery.isEmpty()) " ORDER BY" else ","
            when (name) {
                // uid is the second sort key, which gives a fixed order among rows with equal
                // display_order.
                DataObjectSort.SortName.DisplayOrder -> sortQuery += "$li rs.display_order $directionString, rs.uid"
                DataObjectSort.SortName.Timestamp -> sortQuery += "$li rs.timestamp $directionString, rs.uid"
                else -> Logger.e(this@RecommendedSize, "$this is not supported")
            }
        }

        val rawQuery = "SELECT DISTINCT rs.uid FROM $tableName AS rs$conditionsQuery$sortQuery"
        return db.query(rawQuery, params)
    }

    fun migrate(db: SqliteDB) {
        val tableName = tableName
        // A newly created table already has every column, so the checks below do nothing in that
        // case.
        if (!db.tableExists(tableName)) {
            db.execute(createTableSql(tableName))
        }

        // quiz_uid and quiz_version are added together, so the presence of quiz_uid is taken to
        // mean both exist.
        if (!db.hasColumn("quiz_uid", tableName)) {
            db.execute("ALTER TABLE $tableName ADD COLUMN quiz_uid TEXT DEFAULT NULL")
            db.execute("ALTER TABLE $tableName ADD COLUMN quiz_version TEXT DEFAULT NULL")
        }

        if (!db.hasColumn("display_order", tableName)) {
            db.execute("ALTER TABLE $tableName ADD COLUMN display_order INTEGER DEFAULT NULL")
        }

        // Older tables keyed rows by profile; rebuild them with a composite uid
        if (db.hasColumn("profile_server_uid", tableName)) {
            // Drops any temp table left behind by an earlier run that did not finish.
            db.execute("DROP TABLE IF EXISTS ${tableName}_temp")
            db.execute(createTableSql("${tableName}_temp"))
            // uid is not copied, so each rebuilt row gets its uid from the next statement.
            db.execute("INSERT INTO ${tableName}_temp (size_uid, name, timestamp, size_type, quiz_uid, quiz_version, display_order) SELECT size_uid, name, timestamp, size_type, quiz_uid, quiz_version, display_order FROM $tableName WHERE 1")
            // Builds uid as quiz_uid:::size_uid:::size_type, e.g. "q1:::s42:::band". A NULL
            // quiz_uid makes the whole uid NULL. Rows whose result repeats collapse into one, as uid
            // is the primary key.
            db.execute("UPDATE OR REPLACE ${tableName}_temp SET uid=(${tableName}_temp.quiz_uid || ? || ${tableName}_temp.size_uid || ? || ${tableName}_temp.size_type)", arrayListOf<Any?>(":::", ":::"))
            // Dropping the old table and renaming the copy removes profile_server_uid, so this
            // rebuild runs only once.
            db.execute("DROP TABLE $tableName")
            db.execute("ALTER TABLE ${tableName}_temp RENAME TO $tableName")
        }
    }
}
