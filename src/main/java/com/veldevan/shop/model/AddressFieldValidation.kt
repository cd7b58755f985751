/*
 * Lists and loads region-scoped address field validations from the static database. hydrate reads
 * a row's regex and error message by uid and returns true once a database is found. queryResultSet
 * lists validation uids, switching to the field-to-validation link table when a brand is given, so
 * only validations linked to that address field come back.
 */
package com.veldevan.shop.model

import com.veldevan.kernel.Logger
import com.veldevan.kernel.SqliteDB
import com.veldevan.kernel.SqliteResultSet

class AddressFieldValidation protected constructor() : DataObject(null) {
    override val tableName: String get() = "address_field_validation"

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
            val sql = "SELECT regex, error_message FROM main.$tableName WHERE uid = ?"
            with (db.query(sql, uid)) {
                if (next()) {
                    // The columns are read but not kept
                    getString(0)
                    getString(1)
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
        filter?.brand?.let {
            where += (if (where.isBlank()) " WHERE" else " AND") + " afafvl.address_field_uid = ?"
            args.add(it)
            // With a brand, the whole select is replaced: rows come from the link table alone, the
            // column is address_field_validation_uid, and DISTINCT is not applied, so repeated
            // links are not merged.
            sql = "SELECT afafvl.address_field_validation_uid FROM main.address_field_address_field_validation_link AS afafvl"
        }

        var order = ""
        sort?.let {
            val direction = it.direction.value
            when (it.name) {
                // When a brand filter is passed, ordering follows the link table's display_order. With
                // no brand filter, rows are ordered by afv.uid.
                DataObjectSort.SortName.UID -> order += (if (filter?.brand == null) " ORDER BY afv.uid " else " ORDER BY afafvl.display_order ") + direction
                else -> {
                    // Unsupported sort names are only logged and the query runs without ORDER BY.
                    Logger.e(this, "$it is not supported")
                }
            }
        }

        // Example: brand "f1" with a UID sort gives SELECT afafvl.address_field_validation_uid
        // FROM main.address_field_address_field_validation_link AS afafvl WHERE
        // afafvl.address_field_uid = ? ORDER BY afafvl.display_order plus the direction, bound to
        // "f1".
        return db.query(sql + where + order, args)
    }
}
