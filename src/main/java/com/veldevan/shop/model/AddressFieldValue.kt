/*
 * Lists and loads region-scoped address field values from the static database, each row tied to an
 * address field by address_field_uid. hydrate reads the code, display name and field uid for the
 * current uid. queryResultSet lists value uids, optionally only those of one field.
 */
package com.veldevan.shop.model

import com.veldevan.kernel.Logger
import com.veldevan.kernel.SqliteDB
import com.veldevan.kernel.SqliteResultSet

class AddressFieldValue protected constructor() : DataObject(null) {
    override val tableName: String get() = "address_field_value"

    override val scope: DataObjectScope get() = DataObjectScope.Region
    override val sources: List<DataObjectSource> get() = listOf(DataObjectSource.Static)

    override fun exists(db: SqliteDB, uid: String): Boolean {
        val query = "SELECT uid FROM main." + tableName + " WHERE uid = ? LIMIT 1"
        return db.queryString(query, uid) != null
    }

    override fun hydrate(): Boolean {
        // Yields false when there is no context or database, otherwise true even if no row has
        // this uid.
        return context?.getDatabaseFor(this)?.let { db ->
            val sql = "SELECT code, display_name, address_field_uid FROM main.$tableName WHERE uid = ?"
            with (db.query(sql, uid)) {
                if (next()) {
                    // The columns are read but not kept
                    getString(0)
                    getString(1)
                    getString(2)
                }

                close()
            }

            true
        } ?: false
    }

    override fun queryResultSet(filter: DataObjectFilter?, sort: DataObjectSort?): SqliteResultSet {
        val db = context?.getDatabaseFor(this) ?: return SqliteResultSet()

        val args = ArrayList<Any?>()
        var sql = "SELECT DISTINCT afv.uid FROM main.$tableName AS afv"
        var where = ""
        // The brand value is matched against afv.address_field_uid, so it selects the values of
        // one address field.
        filter?.brand?.let {
            where += (if (where.isBlank()) " WHERE" else " AND") + " afv.address_field_uid = ?"
            args.add(it)
        }

        var order = ""
        sort?.let {
            val direction = it.direction.value
            when (it.name) {
                // A UID sort orders by display_order, not by uid.
                DataObjectSort.SortName.UID -> order += " ORDER BY afv.display_order $direction"
                else -> {
                    // Other sort names are only logged, leaving the listing unordered.
                    Logger.e(this, "$it is not supported")
                }
            }
        }

        // A null query result becomes an empty result set, matching the no-database case above.
        return db.query(sql + where + order, args) ?: SqliteResultSet()
    }
}
