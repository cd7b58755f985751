/*
 * Stores per-component analytics overrides keyed by component name, which serves as the object's
 * uid. Reads and listings span the Local and Static region databases. deleteAll and saveOrDelete
 * write only to the Local one, so local rows sit beside the static ones. saveOrDelete hydrates
 * first, so a save writes the loaded override values back.
 */
package com.veldevan.shop.model

import com.veldevan.kernel.Logger
import com.veldevan.kernel.SqliteDB
import com.veldevan.kernel.SqliteResultSet
import com.veldevan.shop.util.joinToString

class AnalyticsComponentConfig : DataObject {
    private var adobeComponentNameOverride: String? = null
    private var adobeEventNameOverride: String? = null
    private var adobeVolume: Int? = null

    constructor(modelContext: ModelContext?, uid: String, source: DataObjectSource?) : super(modelContext, uid, source)

    constructor(contextBearer: DataObject?) : super(contextBearer)

    override val tableName : String get() = "analytics_component_config"

    override val scope: DataObjectScope get() = DataObjectScope.Region
    override val sources: List<DataObjectSource> get() = listOf(DataObjectSource.Local,
        DataObjectSource.Static
    )

    override fun deleteAll() {
        val db = context?.getDatabase(DataObjectSource.Local, DataObjectScope.Region) ?: return

        // WHERE 1 matches every row, clearing the Local table while Static rows stay.
        val sql = "DELETE FROM main.${tableName} WHERE 1"
        db.execute(sql)
    }

    override fun exists(db: SqliteDB, uid: String): Boolean {
        val query = "SELECT ${"component_name"} FROM main.$tableName WHERE ${"component_name"} = ?"
        val result = db.queryString(query, uid)
        return result != null
    }

    override fun hydrate(): Boolean {
        val db = context?.getDatabaseFor(this) ?: return false

        val sql = "SELECT adobe_component_name_override, adobe_event_name_override, adobe_volume FROM main.$tableName WHERE component_name = ?"
        with (db.query(sql, uid)) {
            if (next()) {
                adobeComponentNameOverride = getString(0)
                adobeEventNameOverride = getString(1)
                adobeVolume = getInt(2)
            }

            close()
        }

        return true
    }

    override fun saveOrDelete(delete: Boolean) {
        ensureHydrated()

        val db = context?.getDatabase(DataObjectSource.Local, DataObjectScope.Region) ?: return

        if (delete) {
            val sql = "DELETE FROM main.$tableName WHERE component_name = ?"
            db.execute(sql, uid)
        } else {
            // REPLACE inserts the row or replaces one that clashes on a unique key, so repeated
            // saves need no separate update path.
            val sql = "REPLACE INTO main.$tableName (component_name, adobe_component_name_override, adobe_event_name_override, adobe_volume) VALUES (?, ?, ?, ?)"
            db.execute(sql, uid, adobeComponentNameOverride, adobeEventNameOverride, adobeVolume)
        }
    }

    override fun create(context: ModelContext?, uid: String, source: DataObjectSource?): DataObject {
        return AnalyticsComponentConfig(context, uid, source)
    }

    override fun queryResultSet(filter: DataObjectFilter?, sort: DataObjectSort?): SqliteResultSet {
        // The first listed source, Local, is read through the database from getDatabaseFor under
        // the name main, and every other source is attached to it.
        val source = sources.firstOrNull() ?: return SqliteResultSet()
        val db = context?.getDatabaseFor(this) ?: return SqliteResultSet()

        val args = ArrayList<Any?>()

        var order = ""
        var sortColumn = ""
        sort?.let {
            val direction = it.direction.value
            when (it.name) {
                // UID and LOCALE both order by component_name; other names are only logged and
                // leave the listing unsorted.
                DataObjectSort.SortName.UID, DataObjectSort.SortName.LOCALE -> {
                    order += (if (order.isEmpty()) " ORDER BY" else ",") + " component_name $direction"
                    sortColumn = ", acc.component_name AS component_name"
                }
                else -> {
                    Logger.error("Sorting by ${it.name} is not supported")
                }
            }
        }

        val selects = ArrayList<String>()
        for (s in sources) {
            val dbName = if (source == s) "main" else {
                val sdb = this.context?.getDatabase(s, DataObjectScope.Region)
                // A source is left out when its database is missing, lacks the table, or cannot be
                // attached, so the union covers only reachable sources.
                if (sdb == null || !sdb.tableExists(tableName) || !db.attach(sdb))
                    continue

                sdb.alias
            }

            var select = "SELECT DISTINCT acc.component_name, ? AS _source"
            var sourceSql = select + sortColumn + " FROM $dbName.${tableName} AS acc"
            // Arguments are appended in placeholder order for each subquery: the _source value
            // first, then the department value, which is compared with component_name.
            args.addItem(s.value)

            var where = ""
            filter?.department?.let {
                where += (if (where.length > 0) " AND" else " WHERE") + " acc.component_name = ?"
                args.add(it)
            }
            sourceSql += where

            selects.addItem(sourceSql)
        }

        // Example: with both sources, department "d" and a UID sort, the args are the Local value,
        // "d", the Static value, "d", and the union of both subqueries is reduced to distinct
        // names ordered by component_name.
        var sql = "SELECT DISTINCT component_name FROM (" + selects.joinToString(" UNION ") + ")" + order

        val resultSet = db.query(sql, args)

        return resultSet
    }
}
