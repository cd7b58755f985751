/*
 * Maps one row of analytics_error_code_config, keyed by error_code, to an object whose uid is that
 * code. hydrate loads the override and volume columns from whichever database the context picks
 * for this object. saveOrDelete writes those fields back, or removes the row, always in the Local
 * region database. queryResultSet lists codes across Local and, when it can be attached, Static,
 * so reads can see both sources while every write and deleteAll touch Local only.
 */
package com.veldevan.shop.model

import com.veldevan.kernel.Logger
import com.veldevan.kernel.SqliteDB
import com.veldevan.kernel.SqliteResultSet
import com.veldevan.shop.util.joinToString

class AnalyticsErrorCodeConfig : DataObject {
    constructor(modelContext: ModelContext?, uid: String, source: DataObjectSource?) : super(modelContext, uid, source)
    override val tableName: String
        get() = "analytics_error_code_config"

    override val scope: DataObjectScope
        get() = DataObjectScope.Region

    /**
     * Order matters here: queryResultSet reads the first entry as the main database and must
     * attach each later one.
     */
    override val sources: List<DataObjectSource>
        get() = listOf(
            DataObjectSource.Local,
            DataObjectSource.Static,
        )

    /**
     * Filled from adobe_error_code_override by hydrate and sent back by saveOrDelete; it stays
     * null if no row matched.
     */
    private var adobeErrorCodeOverride: String? = null

    private var adobeVolume: Int? = null

    override fun deleteAll() {
        // Every row goes, but only in the Local region database, so Static rows remain; with no
        // context or database it returns without doing anything.
        val db = context?.getDatabase(DataObjectSource.Local, DataObjectScope.Region) ?: return
        db.execute(
            """
               DELETE FROM main.${tableName}
               WHERE 1
            """.trimIndent()
        )
    }

    /**
     * Looks in the database passed in, not the context's, and counts any non-null result from
     * queryString as a match.
     */
    override fun exists(database: SqliteDB, uid: String): Boolean {
        val query = """
           SELECT error_code
           FROM main.${tableName}
           WHERE error_code = ?
        """.trimIndent()
        val rs = database.queryString(query, uid)
        return rs != null
    }

    /**
     * Returns false only when no database is available; a missing row still returns true and
     * leaves both fields unchanged.
     */
    override fun hydrate(): Boolean {
        val db = context?.getDatabaseFor(this) ?: return false
        val rs = db.query(
            """
               SELECT adobe_error_code_override, adobe_volume
               FROM main.${tableName}
               WHERE error_code = ?
            """.trimIndent(),
            uid
        )
        // Only the first matching row is read, by column position in the SELECT order.
        if (rs.next()) {
            adobeErrorCodeOverride = rs.getString(0)
            adobeVolume = rs.getInt(1)
        }
        rs.close()
        return true
    }

    override fun saveOrDelete(delete: Boolean) {
        // ensureHydrated runs before any write, since the REPLACE below sends every field as a
        // column value.
        ensureHydrated()
        val db = context?.getDatabase(DataObjectSource.Local, DataObjectScope.Region) ?: return
        if (delete) {
            db.execute(
                """
                   DELETE FROM main.${tableName}
                   WHERE error_code = ?
                """.trimIndent(),
                uid
            )
        } else {
            // REPLACE INTO inserts the row, and where it clashes with a unique key SQLite removes
            // the old row first; nulls in the fields are written as NULL.
            db.execute(
                """
                   REPLACE INTO main.${tableName} (error_code, adobe_error_code_override, adobe_volume)
                   VALUES (?, ?, ?)
                """.trimIndent(),
                uid,
                adobeErrorCodeOverride,
                adobeVolume
            )
        }
    }

    /**
     * Builds a new object of this type for the given uid and source, bound to the passed context
     * rather than this object's.
     */
    override fun create2(context: ModelContext?, uid: String, source: DataObjectSource?): DataObject {
        return AnalyticsErrorCodeConfig(context, uid, source)
    }

    // Unions the matching rows of every source database that can be attached to the primary one.
    override fun queryResultSet(filter: DataObjectFilter?, sort: DataObjectSort?): SqliteResultSet {
        val firstSource = sources.firstOrNull()
        val db = context?.getDatabaseFor(this)
        // With no source or no database there is nothing to query, so an empty result set comes
        // back.
        if (firstSource == null || db == null) {
            return SqliteResultSet()
        }
        // Bind values are added in the order their placeholders appear in the final query: for
        // each source, its value, then the filter value if any.
        val sortArgs: MutableList<Any?> = ArrayList()
        val suffix = StringBuilder()
        // Only the natural and numeric-first sorts are handled, both by error_code; any other sort
        // is logged and the query stays unsorted. suffix is still empty here, so it always opens
        // with ORDER BY.
        val extraField = if (sort != null) {
            val sortDirection = sort.direction.value
            when (sort.name) {
                DataObjectSort.SortName.NAME_NATURAL,
                DataObjectSort.SortName.VALUE_NUMERIC_FIRST -> {
                    suffix.append(if (suffix.length == 0) " ORDER BY" else ",")
                    suffix.append(" error_code $sortDirection")

                    ", aecc.error_code AS error_code"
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
            // The first source is read from main; any later one is attached under its alias, and
            // it is skipped when its database, table or attach is missing.
            val attachedDBName: String = if (firstSource !== source) {
                val dbA = context?.getDatabase(source, DataObjectScope.Region)
                if (dbA != null && dbA.tableExists("analytics_error_code_config")) {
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
            // _source carries each source's value, so the same code from two databases gives two
            // UNION rows; the outer query's DISTINCT on error_code folds them back to one.
            val selectBase = """
                SELECT DISTINCT aecc.error_code, ? AS _source$extraField
                FROM $attachedDBName.${tableName} AS aecc
            """.trimIndent()
            sortArgs.add(source.value)

            val wheres = StringBuilder()
            // When filter.extra is set, each branch keeps only the row with that exact error_code.
            filter?.extra?.let { extra: String ->
                wheres.append(
                    if (wheres.length > 0) {
                        " AND"
                    } else {
                        " WHERE"
                    }
                )
                wheres.append(" aecc.error_code = ?")
                sortArgs.add(extra)
            }
            
            selects.add(selectBase + wheres)
        }
        // With a sort, extra E1 and both sources attached, the outer query selects distinct
        // error_code from the main branch UNION the alias branch, each ending in WHERE
        // aecc.error_code = ?, and then ORDER BY error_code with the direction. The arguments are
        // Local's value, E1, Static's value, E1.
        val query = StringBuilder()
            .append("SELECT DISTINCT error_code FROM (")
            .append(selects.joinToString(" UNION "))
            .append(')')
            .append(suffix).toString()
        return db.query(query, sortArgs)
    }

    constructor(contextBearer: DataObject?) : super(contextBearer)
}
