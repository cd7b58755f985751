/*
 * Maps one row of analytics_event_config, keyed by event_name, to an object whose uid is that
 * name, holding a name override and three volume values. hydrate fills the fields from the
 * database the context picks for this object. saveOrDelete writes the fields back, or deletes the
 * row, only in the Local region database. queryResultSet unions event names from Local and from
 * any other source that can be attached, so reads may include Static rows that writes never
 * change.
 */
package com.veldevan.shop.model

import com.veldevan.kernel.Logger
import com.veldevan.kernel.SqliteDB
import com.veldevan.kernel.SqliteResultSet
import com.veldevan.shop.util.joinToString

class AnalyticsEventConfig : DataObject {
    constructor(modelContext: ModelContext?, uid: String, source: DataObjectSource?) : super(modelContext, uid, source)
    override val tableName: String
        get() = "analytics_event_config"

    override val scope: DataObjectScope
        get() = DataObjectScope.Region

    /**
     * The first entry is queried as main in queryResultSet; every later entry has to be attached
     * first.
     */
    override val sources: List<DataObjectSource>
        get() = listOf(
            DataObjectSource.Local,
            DataObjectSource.Static,
        )

    /**
     * Holds adobe_event_name_override; like the three volumes below, it is set only by hydrate and
     * written back whole by saveOrDelete.
     */
    private var adobeEventNameOverride: String? = null

    private var adobeTrackActionVolume: Int? = null

    private var adobeTrackStateVolume: Int? = null

    private var appLogVolume: Int? = null

    override fun deleteAll() {
        // Empties the table in the Local region database alone; with no context or database it
        // silently does nothing.
        val db = context?.getDatabase(DataObjectSource.Local, DataObjectScope.Region) ?: return
        db.execute(
            """
               DELETE FROM main.${tableName}
               WHERE 1
            """.trimIndent()
        )
    }

    /**
     * Searches the supplied database for event_name equal to uid; a non-null result from
     * queryString means the row exists.
     */
    override fun exists(database: SqliteDB, uid: String): Boolean {
        val query = """
           SELECT event_name
           FROM main.${tableName}
           WHERE event_name = ?
        """.trimIndent()
        val rs = database.queryString(query, uid)
        return rs != null
    }

    /**
     * A missing row still yields true, with the fields left as they were; false means only that no
     * database could be found.
     */
    override fun hydrate(): Boolean {
        val db = context?.getDatabaseFor(this) ?: return false
        val rs = db.query(
            """
               SELECT adobe_event_name_override, adobe_track_action_volume, adobe_track_state_volume, app_log_volume
               FROM main.${tableName}
               WHERE event_name = ?
            """.trimIndent(),
            uid
        )
        // At most one row is read, and columns are taken by position, in the same order as the
        // SELECT list.
        if (rs.next()) {
            adobeEventNameOverride = rs.getString(0)
            adobeTrackActionVolume = rs.getInt(1)
            adobeTrackStateVolume = rs.getInt(2)
            appLogVolume = rs.getInt(3)
        }
        rs.close()
        return true
    }

    override fun saveOrDelete(delete: Boolean) {
        // ensureHydrated comes before the database write, because the REPLACE stores all four
        // fields as they stand.
        ensureHydrated()
        val db = context?.getDatabase(DataObjectSource.Local, DataObjectScope.Region) ?: return
        if (delete) {
            db.execute(
                """
                   DELETE FROM main.${tableName}
                   WHERE event_name = ?
                """.trimIndent(),
                uid
            )
        } else {
            // REPLACE INTO makes SQLite drop any row that clashes on a unique key before
            // inserting, so all five columns are overwritten, nulls included.
            db.execute(
                """
                   REPLACE INTO main.${tableName} (event_name, adobe_event_name_override, adobe_track_action_volume, adobe_track_state_volume, app_log_volume)
                   VALUES (?, ?, ?, ?, ?)
                """.trimIndent(),
                uid,
                adobeEventNameOverride,
                adobeTrackActionVolume,
                adobeTrackStateVolume,
                appLogVolume
            )
        }
    }

    /**
     * Creates a fresh AnalyticsEventConfig for another event name and source, tied to the given
     * context.
     */
    override fun create2(context: ModelContext?, uid: String, source: DataObjectSource?): DataObject {
        return AnalyticsEventConfig(context, uid, source)
    }

    // Unions the matching rows of every source database that can be attached to the primary one.
    override fun queryResultSet(filter: DataObjectFilter?, sort: DataObjectSort?): SqliteResultSet {
        val firstSource = sources.firstOrNull()
        val db = context?.getDatabaseFor(this)
        // An empty result set is returned when there is no source list or no database to run
        // against.
        if (firstSource == null || db == null) {
            return SqliteResultSet()
        }
        // Arguments must line up with placeholders: for each source in turn, the source value,
        // then filterText when a filter is set.
        val sortArgs: MutableList<Any?> = ArrayList()
        val suffix = StringBuilder()
        // Both supported sorts order by event_name; any other sort name is logged and no ORDER BY
        // is added. suffix starts empty, so the first append is always ORDER BY.
        val extraField = if (sort != null) {
            val sortDirection = sort.direction.value
            when (sort.name) {
                DataObjectSort.SortName.NAME_NATURAL,
                DataObjectSort.SortName.VALUE_NUMERIC_FIRST -> {
                    suffix.append(if (suffix.length == 0) " ORDER BY" else ",")
                    suffix.append(" event_name $sortDirection")

                    ", aec.event_name AS event_name"
                }
                else -> {
                    Logger.error("Sorting by ${sort.name} is not supported")
                    ""
                }
            }
        } else {
            ""
        }
        val selects: MutableList<String> = ArrayList()
        for (source in this.sources) {
            // Sources after the first are attached under their alias when their database exists,
            // holds the table, and attaches; otherwise that source adds no branch.
            val attachedDBName: String = if (firstSource !== source) {
                val dbA = context?.getDatabase(source, DataObjectScope.Region)
                if (dbA != null && dbA.tableExists("analytics_event_config")) {
                    val result = db.attach(dbA)
                    if (result) {
                        dbA.alias
                    } else {
                        continue
                    }
                } else {
                    continue
                }
            } else {
                "main"
            }
            // Binding _source per branch keeps rows from different databases distinct in the
            // UNION, so the outer SELECT DISTINCT event_name is what removes cross-source
            // duplicates.
            val selectBase = """
                SELECT DISTINCT aec.event_name, ? AS _source$extraField
                FROM $attachedDBName.${tableName} AS aec
            """.trimIndent()
            sortArgs.add(source.value)
            
            val wheres = StringBuilder()
            // filterText, when present, is matched exactly against event_name in every branch, not
            // as a pattern.
            filter?.filterText?.let { filterText: String ->
                wheres.append(
                    if (wheres.length > 0) {
                        " AND"
                    } else {
                        " WHERE"
                    }
                )
                wheres.append(" aec.event_name = ?")
                sortArgs.add(filterText)
            }
            
            selects.add(selectBase + wheres)
        }
        // With sort and filterText Login and both sources attached, the query selects distinct
        // event_name from the main branch UNION the alias branch, each filtered by WHERE
        // aec.event_name = ?, then ORDER BY event_name and the direction. The arguments are
        // Local's value, Login, Static's value, Login.
        val query = StringBuilder()
            .append("SELECT DISTINCT event_name FROM (")
            .append(selects.joinToString(" UNION "))
            .append(')')
            .append(suffix).toString()
        return db.query(query, sortArgs)
    }

    constructor(contextBearer: DataObject?) : super(contextBearer)
}
