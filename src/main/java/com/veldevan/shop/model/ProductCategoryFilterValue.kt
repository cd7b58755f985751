/*
 * Represents a static, region-scoped value of a product category filter, keyed by the value_uid
 * column rather than uid. The name getter hydrates on first need from the region database.
 * queryResultSet lists value uids, always joined to their parent filter, optionally restricted to
 * one filter and ordered by display_order.
 */
package com.veldevan.shop.model

import com.veldevan.kernel.Logger
import com.veldevan.kernel.SqliteDB
import com.veldevan.kernel.SqliteResultSet

class ProductCategoryFilterValue : DataObject {

    var name: String? = null
        private set
        get() {
            ensureHydrated()
            return field
        }

    override val tableName: String
        get() = "product_category_filter_value"
    override val scope: DataObjectScope
        get() = DataObjectScope.Region
    override val sources: List<DataObjectSource>
        get() = listOf(DataObjectSource.Static)

    constructor(context: ModelContext?, uid: String, source: DataObjectSource?) : super(context, uid, source)
    constructor(contextBearer: DataObject?) : super(contextBearer)

    /**
     * Both the existence check and hydration look the row up by value_uid, so this object's uid is
     * a value_uid.
     */
    override fun exists(db: SqliteDB, uid: String) =
            db.queryString("SELECT value_uid FROM ${tableName} WHERE value_uid = ?", uid) != null

    override fun hydrate(): Boolean {
        val db = context?.regionDB ?: return false
        val cursor = db.query("SELECT name, image_url FROM $tableName WHERE value_uid = ?", uid)
        // Only name is kept on the object. When no row matches it stays null, and true is still
        // returned.
        if (cursor.next()) {
            name = cursor.getString(cursor.getColumnIndex("name"))
            val imageUrl = cursor.getString(cursor.getColumnIndex("image_url"))
        }
        cursor.close()
        return true
    }

    override fun create(context: ModelContext?, uid: String, source: DataObjectSource?) =
            ProductCategoryFilterValue(context, uid, source)

    override fun queryResultSet(filter: DataObjectFilter?, sort: DataObjectSort?): SqliteResultSet {
        val db = context?.regionDB ?: return SqliteResultSet()
        val selectionArgs = mutableListOf<Any?>()

        val sql = "SELECT pcfv.value_uid FROM $tableName AS pcfv"

        var targetUid: String? = null
        // The join is added to every query so that the WHERE clause can compare against pcf.uid.
        val join = " JOIN product_category_filter AS pcf ON pcf.uid = pcfv.product_category_filter_uid"
        var sqlWhere = ""
        var order = ""

        if (filter != null) {
            // A non-null emailContains is used as the parent filter's uid.
            filter.emailContains?.let {
                targetUid = it
            }
        }

        targetUid?.let {
            sqlWhere = sqlWhere + (if (sqlWhere.isEmpty()) " WHERE" else " AND") + " pcf.uid = ?"
            selectionArgs.add(it)
        }

        if (sort != null) {
            val direction = sort.direction.value
            when (sort.name) {
                // The default sort follows display_order, then value_uid. Any other sort name is
                // logged and the query is left unsorted.
                DataObjectSort.SortName.Default -> order = " ORDER BY pcfv.display_order $direction, pcfv.value_uid"
                else -> Logger.e(this, "$sort is not supported")
            }
        }

        return db.query("$sql$join$sqlWhere$order", selectionArgs)
    }
}
