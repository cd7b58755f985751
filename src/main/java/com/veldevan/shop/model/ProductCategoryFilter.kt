/*
 * Describes one static, region-scoped category filter row from product_category_filter. Rows are
 * loaded lazily: the name and type getters call ensureHydrated, which fills both fields through
 * hydrate from the region database. queryResultSet returns filter uids, optionally limited to
 * those linked to one product category.
 */
package com.veldevan.shop.model

import com.veldevan.kernel.Logger
import com.veldevan.kernel.SqliteDB
import com.veldevan.kernel.SqliteResultSet

class ProductCategoryFilter : DataObject {

    /**
     * The setter is private and only hydrate assigns it here, so every read goes through
     * ensureHydrated first.
     */
    var name: String? = null
        private set
        get() {
            ensureHydrated()
            return field
        }
    var type: ProductCategoryFilterType? = null
        private set
        get() {
            ensureHydrated()
            return field
        }

    override val tableName: String
        get() = "product_category_filter"
    override val scope: DataObjectScope
        get() = DataObjectScope.Region
    override val sources: List<DataObjectSource>
        get() = listOf(DataObjectSource.Static)

    constructor(context: ModelContext?, uid: String, source: DataObjectSource?) : super(context, uid, source)
    constructor(contextBearer: DataObject?) : super(contextBearer)

    override fun exists(db: SqliteDB, uid: String) =
            db.queryString("SELECT uid FROM product_category_filter WHERE uid = ?", uid) != null

    override fun hydrate(): Boolean {
        // With no context or region database, false is returned and both fields stay null.
        val db = context?.regionDB ?: return false
        val cursor = db.query("SELECT name, type FROM product_category_filter WHERE uid = ?", uid)
        // If no row matches the uid, the fields stay null, yet true is still returned.
        if (cursor.next()) {
            name = cursor.getString(cursor.getColumnIndex("name"))
            val typeString = cursor.getString(cursor.getColumnIndex("type"))
            // The stored string is compared with each enum value, so "size" gives SIZE, while a
            // null or unlisted string gives null.
            type = when (typeString) {
                ProductCategoryFilterType.SIZE.value -> ProductCategoryFilterType.SIZE
                ProductCategoryFilterType.FEATURE.value -> ProductCategoryFilterType.FEATURE
                ProductCategoryFilterType.CATEGORY.value -> ProductCategoryFilterType.CATEGORY
                ProductCategoryFilterType.BRA_SUPPORT.value -> ProductCategoryFilterType.BRA_SUPPORT
                else -> null
            }
        }
        cursor.close()
        return true
    }

    override fun create(context: ModelContext?, uid: String, source: DataObjectSource?) =
            ProductCategoryFilter(context, uid, source)

    override fun queryResultSet(filter: DataObjectFilter?, sort: DataObjectSort?): SqliteResultSet {
        val db = context?.regionDB ?: return SqliteResultSet()
        val selectionArgs = mutableListOf<Any?>()

        var targetUid: String? = null
        var join = ""
        var sqlWhere = ""

        if (filter != null) {

            // A non-null firstNameContains is used as a product category uid. It adds the joins
            // through the link table to product_category, so the WHERE on pc.uid has an alias to
            // refer to.
            filter.firstNameContains?.let {
                join = " JOIN product_category_product_category_filter_link AS pcfpcl ON pcf.uid = pcfpcl.product_category_filter_uid JOIN product_category AS pc ON pc.uid = pcfpcl.product_category_uid"
                targetUid = it
            }
        }

        targetUid?.let {
            sqlWhere = sqlWhere + (if (sqlWhere.isEmpty()) " WHERE" else " AND") + " pc.uid = ?"
            selectionArgs.add(it)
        }

        var order = ""
        if (sort != null) {
            val direction = sort.direction.value
            when (sort.name) {
                // Ordering by uid after name keeps the order stable when names are equal. Any
                // other sort name is logged and the query runs unsorted.
                DataObjectSort.SortName.Default, DataObjectSort.SortName.Name -> order = " ORDER BY pcf.name $direction, pcf.uid"
                else -> Logger.e(this, "$sort is not supported")
            }
        }

        return db.query("SELECT pcf.uid FROM product_category_filter AS pcf$join$sqlWhere$order", selectionArgs)
    }
}
