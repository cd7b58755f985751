/*
 * Stores per-session-attribute settings (a name override and an exclude flag) in a region-scoped
 * table keyed by the attribute name, which is this object's uid. hydrate copies one row into the
 * private fields, and saveOrDelete writes them back or removes the row in the Local database.
 * queryResultSet builds one SELECT per source (Local, then Static), attaching the Static database
 * when it is usable. It then unions the branches into a distinct list of attribute names, which
 * can be sorted.
 */
package com.veldevan.shop.model

import com.veldevan.kernel.Logger
import com.veldevan.kernel.SqliteDB
import com.veldevan.kernel.SqliteResultSet
import com.veldevan.shop.util.joinToString

class AnalyticsSessionAttributeConfig : DataObject {
    private var adobeNameOverride: String? = null

    private var adobeExclude: Boolean? = null

    override val tableName: String
        get() = "analytics_session_attribute_config"

    override val scope: DataObjectScope
        get() = DataObjectScope.Region

    override val sources: List<DataObjectSource>
        get() = listOf(DataObjectSource.Local, DataObjectSource.Static)

    override fun deleteAll() {
        // Only the Local region database is cleared; rows in the Static source stay, and without a
        // context nothing happens.
        val db = context?.getDatabase(DataObjectSource.Local, DataObjectScope.Region) ?: return

        db.execute("DELETE FROM main.${tableName} WHERE 1")
    }

    override fun exists(db: SqliteDB, uid: String): Boolean {
        return db.queryString(
            "SELECT session_attribute_name FROM main.${tableName} WHERE session_attribute_name = ?",
            uid
        ) != null
    }

    override fun hydrate(): Boolean {
        // Returns false only when there is no database; a missing row still returns true and
        // leaves the fields with their previous values.
        val db = context?.getDatabaseFor(this) ?: return false

        val resultSet = db.rawQuery(
            "SELECT adobe_session_attribute_name_override, adobe_exclude FROM" +
                    " main.${tableName} WHERE session_attribute_name = ?",
            uid
        )

        if (resultSet.next()) {
            adobeNameOverride = resultSet.getString(0) // adobe_session_attribute_name_override
            adobeExclude = resultSet.getBoolean(1) // adobe_exclude
        }

        resultSet.close()

        return true
    }

    override fun saveOrDelete(delete: Boolean) {
        // REPLACE rewrites every column, so the fields must hold the stored values first or a
        // partial object would null out columns it never loaded.
        ensureHydrated()

        val db = context?.getDatabase(DataObjectSource.Local, DataObjectScope.Region) ?: return

        if (delete) {
            db.execute("DELETE FROM main.${tableName} WHERE session_attribute_name = ?", uid)

            return
        }

        // Parameter order matches the column list: uid binds session_attribute_name, then the
        // override, then the exclude flag.
        db.execute(
            "REPLACE INTO main.${tableName} (session_attribute_name," +
                    " adobe_session_attribute_name_override, adobe_exclude)" +
                    " VALUES (?, ?, ?)",
            uid, adobeNameOverride, adobeExclude
        )
    }

    override fun create(context: ModelContext?, uid: String, source: DataObjectSource?): DataObject {
        return AnalyticsSessionAttributeConfig(context, uid, source)
    }

    override fun queryResultSet(
        filter: DataObjectFilter?,
        sort: DataObjectSort?
    ): SqliteResultSet {
        // Retrieve the source for *this* instance of the model, so this instance can be queried for.
        val thisSource = sources.firstOrNull()

        val db = context?.getDatabaseFor(this)

        if (thisSource == null || db == null) {
            return SqliteResultSet()
        }

        val bindParams = mutableListOf<Any?>()
        var havingClause: String

        val sortClause = if (sort != null) {
            val direction = sort.direction.value

            // Only these sort names order by session_attribute_name.
            when (sort.name.ordinal) {
                // Only sort names at ordinals 0 and 5 produce an ORDER BY; any other name is
                // logged and the result comes back unsorted.
                0, 5 -> {
                    havingClause = ", asac.session_attribute_name AS session_attribute_name"

                    " ORDER BY" + " session_attribute_name ${direction}"
                }
                else -> {
                    Logger.error("Sorting by ${sort.name} is not supported")
                    havingClause = ""
                    ""
                }
            }
        } else {
            havingClause = ""
            ""
        }

        val sqlByDbStatements = mutableListOf<String>()

        // A non-first source is skipped when its database is missing, lacks the table or fails to
        // attach, so the union may hold only the main branch.
        for (source in sources) {
            val dbName = if (thisSource == source) {
                "main"
            } else {
                val attachDb = context?.getDatabase(source, DataObjectScope.Region)
                if (attachDb == null || !attachDb.tableExists(tableName) || !db.attach(attachDb)) {
                    continue
                }
                attachDb.name
            }

            val sql = "SELECT DISTINCT asac.session_attribute_name, ? AS _source${havingClause} FROM ${dbName}.${tableName} AS asac"

            // Parameters are appended in placeholder order per branch; with hostName "x" and both
            // sources usable the list is [Local value, "x", Static value, "x"].
            bindParams.addItem(source.value)

            val whereSqlAndParam = StringBuilder("")

            filter?.hostName?.let { identifier ->
                whereSqlAndParam.append(if (whereSqlAndParam.length > 0) " AND" else " WHERE")
                // The filter's hostName is compared with the attribute name.
                whereSqlAndParam.append(" asac.session_attribute_name = ?")
                bindParams.addItem(identifier)
            }

            sqlByDbStatements.addItem(sql + whereSqlAndParam)
        }

        // The outer DISTINCT merges names found in both databases into one row each.
        val resultSet = db.rawQuery(
            "SELECT DISTINCT session_attribute_name FROM (${sqlByDbStatements.joinToString(" UNION ")})${sortClause}",
            bindParams
        )

        return resultSet
    }

    constructor(modelContext: ModelContext?, uid: String, source: DataObjectSource?) : super(modelContext, uid, source)

    constructor(contextBearer: DataObject?) : super(contextBearer)
}
