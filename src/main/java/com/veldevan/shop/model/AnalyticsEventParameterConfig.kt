/*
 * Maps one row of analytics_event_parameter_config, keyed by its own uid, to a parameter entry
 * tied to an event, with a name override and an exclude flag. hydrate reads the row from the
 * database the context picks for this object. saveOrDelete writes or removes the row, always in
 * the Local region database. queryResultSet returns uids from Local and any other source that
 * attaches, and it can narrow them by event name and by parameter name.
 */
package com.veldevan.shop.model

import com.veldevan.kernel.Logger
import com.veldevan.kernel.SqliteDB
import com.veldevan.kernel.SqliteResultSet
import com.veldevan.shop.util.joinToString

class AnalyticsEventParameterConfig : DataObject {
    constructor(modelContext: ModelContext?, uid: String, source: DataObjectSource?) : super(modelContext, uid, source)
    override val tableName: String
        get() = "analytics_event_parameter_config"

    override val scope: DataObjectScope
        get() = DataObjectScope.Region

    /**
     * queryResultSet treats the first entry as main and needs every later entry attached.
     */
    override val sources: List<DataObjectSource>
        get() = listOf(
            DataObjectSource.Local,
            DataObjectSource.Static,
        )

    /**
     * Starts as an empty string; hydrate turns a NULL column into an empty string, so this field
     * is never null.
     */
    private var parameterName = ""

    /**
     * The event this parameter belongs to; queryResultSet filters on the same column with
     * filterText.
     */
    private var eventName = ""

    private var adobeParameterNameOverride: String? = null

    /**
     * Set from adobe_exclude by hydrate through getBoolean; it is written back unchanged by
     * saveOrDelete.
     */
    private var adobeExclude: Boolean? = null

    override fun deleteAll() {
        // Clears the Local region table only; Static rows stay, and a missing context or database
        // makes this a no-op.
        val db = context?.getDatabase(DataObjectSource.Local, DataObjectScope.Region) ?: return
        db.execute(
            """
               DELETE FROM main.${tableName}
               WHERE 1
            """.trimIndent()
        )
    }

    /**
     * Looks up uid in the given database; any non-null result from queryString counts as existing.
     */
    override fun exists(database: SqliteDB, uid: String): Boolean {
        val query = """
           SELECT uid
           FROM main.${tableName}
           WHERE uid = ?
        """.trimIndent()
        val rs = database.queryString(query, uid)
        return rs != null
    }

    /**
     * It returns true even when no row has this uid, leaving every field as it was, and false only
     * without a database.
     */
    override fun hydrate(): Boolean {
        val db = context?.getDatabaseFor(this) ?: return false
        val rs = db.query(
            """
               SELECT parameter_name, event_name, adobe_parameter_name_override, adobe_exclude
               FROM main.${tableName}
               WHERE uid = ?
            """.trimIndent(),
            uid
        )
        // Only the first row is read; the two name columns fall back to empty strings, while the
        // override may stay null.
        if (rs.next()) {
            this.parameterName = rs.getString(0) ?: ""
            this.eventName = rs.getString(1) ?: ""
            adobeParameterNameOverride = rs.getString(2)
            adobeExclude = rs.getBoolean(3)
        }
        rs.close()
        return true
    }

    override fun saveOrDelete(delete: Boolean) {
        // ensureHydrated is called before writing, because the REPLACE below stores every field as
        // it currently is.
        ensureHydrated()
        val db = context?.getDatabase(DataObjectSource.Local, DataObjectScope.Region) ?: return
        if (delete) {
            db.execute(
                """
                   DELETE FROM main.${tableName}
                   WHERE uid = ?
                """.trimIndent(),
                uid
            )
        } else {
            // REPLACE INTO lets SQLite delete any row that conflicts on a unique key and insert
            // this one, so all five columns are rewritten.
            db.execute(
                """
                   REPLACE INTO main.${tableName} (uid, parameter_name, event_name, adobe_parameter_name_override, adobe_exclude)
                   VALUES (?, ?, ?, ?, ?)
                """.trimIndent(),
                uid,
                parameterName,
                eventName,
                adobeParameterNameOverride,
                adobeExclude
            )
        }
    }

    /**
     * Returns a new parameter config for the given uid and source, using the passed context.
     */
    override fun create2(context: ModelContext?, uid: String, source: DataObjectSource?): DataObject {
        return AnalyticsEventParameterConfig(context, uid, source)
    }

    // Unions the matching rows of every source database that can be attached to the primary one.
    override fun queryResultSet(filter: DataObjectFilter?, sort: DataObjectSort?): SqliteResultSet {
        val firstSource = sources.firstOrNull()
        val db = context?.getDatabaseFor(this)
        // No source list or no database means nothing can be queried, so an empty result set is
        // returned.
        if (firstSource == null || db == null) {
            return SqliteResultSet()
        }
        // Arguments follow placeholder order: for each source, its value, then filterText, then
        // groupId, each only when set.
        val sortArgs: MutableList<Any?> = ArrayList()
        val suffix = StringBuilder()
        // Both accepted sorts order by uid; any other sort is logged and leaves the result
        // unsorted. suffix is empty at this point, so it always begins with ORDER BY.
        val extraField = if (sort != null) {
            val sortDirection = sort.direction.value
            when (sort.name) {
                DataObjectSort.SortName.NAME_NATURAL,
                DataObjectSort.SortName.VALUE_NUMERIC_FIRST -> {
                    suffix.append(if (suffix.length == 0) " ORDER BY" else ",")
                    suffix.append(" uid $sortDirection")

                    ", aepc.uid AS uid"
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
            // Only sources after the first are attached; each is skipped if its database, table or
            // attach is unavailable.
            val attachedDBName: String = if (source !== firstSource) {
                val dbA = context?.getDatabase(source, DataObjectScope.Region)
                if (dbA != null && dbA.tableExists("analytics_event_parameter_config")) {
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
            // The bound _source makes the same uid from two databases two distinct UNION rows,
            // which the outer DISTINCT uid then merges.
            val selectBase = """
                SELECT DISTINCT aepc.uid, ? AS _source$extraField
                FROM $attachedDBName.${tableName} AS aepc
            """.trimIndent()
            sortArgs.add(source.value)

            val wheres = StringBuilder()
            // filterText limits rows to one event name; with groupId also set, the two conditions
            // are joined by AND.
            filter?.filterText?.let { filterText: String ->
                wheres.append(
                    if (wheres.length == 0) {
                        " WHERE"
                    } else {
                        " AND"
                    }
                )
                wheres.append(" aepc.event_name = ?")
                sortArgs.add(filterText)
            }
            // groupId is compared exactly with parameter_name.
            filter?.groupId?.let { groupId: String ->
                wheres.append(
                    if (wheres.length == 0) {
                        " WHERE"
                    } else {
                        " AND"
                    }
                )
                wheres.append(" aepc.parameter_name = ?")
                sortArgs.add(groupId)
            }
            
            selects.add(selectBase + wheres)
        }
        // With a sort, filterText checkout and groupId price, each branch ends WHERE
        // aepc.event_name = ? AND aepc.parameter_name = ?. The arguments run Local's value,
        // checkout, price, then Static's value, checkout, price, followed by ORDER BY uid.
        val query = StringBuilder()
            .append("SELECT DISTINCT uid FROM (")
            .append(selects.joinToString(" UNION "))
            .append(')')
            .append(suffix).toString()
        return db.query(query, sortArgs)
    }

    constructor(contextBearer: DataObject?) : super(contextBearer)
}
