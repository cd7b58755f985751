/*
 * Reads region-scoped address field rules from the static database, keyed by uid. exists reports
 * whether a uid has a row. hydrate runs the lookup for the current uid. queryResultSet builds a
 * uid listing, optionally narrowed by the filter's brand and ordered by uid.
 */
package com.veldevan.shop.model

import com.veldevan.kernel.Logger
import com.veldevan.kernel.SqliteDB
import com.veldevan.kernel.SqliteResultSet

class AddressFieldRule protected constructor() : DataObject(null) {
    override val tableName: String get() = "address_field_rule"

    override val scope: DataObjectScope get() = DataObjectScope.Region
    override val sources: List<DataObjectSource> get() = listOf(DataObjectSource.Static)

    override fun exists(db: SqliteDB, uid: String): Boolean {
        val query = "SELECT uid FROM main." + tableName + " WHERE uid = ? LIMIT 1"
        return db.queryString(query, uid) != null
    }

    override fun hydrate(): Boolean {
        // Returns false only when there is no context or database; once the query runs the result
        // is true whether or not a row matched.
        val db = context?.getDatabaseFor(this) ?: return false

        val sql = "SELECT code FROM main.${tableName} WHERE uid = ?"
        with (db.query(sql, uid)) {
            if (next()) {
                val code = getString(0)
                if (code != null) {
                    // The matching rule is looked up but not kept
                    InputFieldRule.values().find { it.value == code }
                }
            }
            close()
        }

        return true
    }

    override fun queryResultSet(filter: DataObjectFilter?, sort: DataObjectSort?): SqliteResultSet {
        val db = context?.getDatabaseFor(this) ?: return SqliteResultSet()

        val args = ArrayList<Any?>()
        var where = ""
        // The brand value is compared against address_field_uid; the first condition opens the
        // WHERE clause and any later one would join with AND.
        filter?.brand?.let {
            where += (if (where.isBlank()) " WHERE" else " AND") + " afr.address_field_uid = ?"
            args.add(it)
        }

        var order = ""
        sort?.let {
            val direction = it.direction.value
            when (it.name) {
                DataObjectSort.SortName.UID -> order += " ORDER BY afr.uid $direction"
                else -> {
                    // Any sort other than UID is only logged, so the query still runs, just
                    // without ORDER BY.
                    Logger.e(this, "$it is not supported")
                }
            }
        }

        // Example: with a brand and a UID sort this becomes SELECT afr.uid FROM
        // main.address_field_rule AS afr WHERE afr.address_field_uid = ? ORDER BY afr.uid followed
        // by the direction.
        val query = "SELECT afr.uid FROM main.${tableName} AS afr" + where + order

        return db.query(query, args)
    }
}
