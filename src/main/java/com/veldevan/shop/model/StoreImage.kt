/*
 * Maps rows of the store_image table to objects. queryResultSet builds a SQL query that returns
 * only matching uids, exists checks a single uid, and hydrate loads the row's url into the
 * instance. resolveUrl calls ensureHydrated before it passes url to ImageService, so a caller does
 * not have to hydrate first. The query and hydrate methods get their connection from the model
 * context and return an empty result set or false when the context or database is missing.
 */
package com.veldevan.shop.model

import com.veldevan.kernel.SqliteDB
import com.veldevan.kernel.SqliteResultSet
import com.veldevan.shop.service.ImageService

class StoreImage : DataObject {
    /**
     * Set only by hydrate, and stays null until a row with this uid has been read.
     */
    private var url: String? = null
    override val tableName: String
        get() = "" + "store_image"

    constructor(context: ModelContext?, uid: String, source: DataObjectSource?) : super(
        context,
        uid,
        source
    ) {
    }

    constructor(source: DataObject?) : super(source) {}

    override val scope: DataObjectScope
        get() = DataObjectScope.Region

    override val sources: List<DataObjectSource>
        get() = listOf(DataObjectSource.Static)

    override fun create(context: ModelContext?, uid: String, source: DataObjectSource?): DataObject {
        return StoreImage(context, uid, source)
    }

    /**
     * Builds the query from three buffers appended in join, where, order sequence, and param
     * collects values in the same order as the placeholders. For example, both filters give WHERE
     * si.store_uid = ? AND store_image_tag_uid = ? with params [shortName, transactionId].
     */
    override fun queryResultSet(filter: DataObjectFilter?, sort: DataObjectSort?): SqliteResultSet {
        val context = context ?: return SqliteResultSet()
        val db = context.getDatabaseFor(this) ?: return SqliteResultSet()
        val param: MutableList<Any?> = ArrayList()
        val tables = StringBuilder("")
        val wheres = StringBuilder("")
        val orders = StringBuilder("")

        if (filter != null) {
            if (filter.shortName != null) {
                wheres.append(if (wheres.length > 0) " AND" else " WHERE")
                wheres.append(" si.store_uid = ?")
                param.add(filter.shortName)
            }
            if (filter.transactionId != null) {
                tables.append(" JOIN store_image_store_image_tag_link as sisitl ON si.uid = sisitl.store_image_uid")
                wheres.append(if (wheres.length > 0) " AND" else " WHERE")
                wheres.append(" store_image_tag_uid = ?")
                param.add(filter.transactionId)
            }
        }

        if (sort != null) {
            val direction = sort.direction.value
            when (sort.name) {
                DataObjectSort.SortName.DisplayOrder -> orders.append(" ORDER BY si.display_order " + direction)
                // Other sort orders are not supported and are ignored
                else -> "$sort is not supported"
            }
        }
        return db.query(
            "SELECT si.uid" +
                    " FROM main." + tableName + " AS si" +
                    tables.toString() +
                    wheres.toString() +
                    orders.toString(), param
        )
    }

    override fun exists(db: SqliteDB, uid: String): Boolean {
        return db.queryString("SELECT uid FROM main.store_image WHERE uid = ?", uid) != null
    }

    override fun hydrate(): Boolean {
        val context = context ?: return false
        val db = context.getDatabaseFor(this) ?: return false

        val rs2 = db.query(
            "SELECT url, accessibility_text" +
                    " FROM main." + tableName + " WHERE uid = ?", uid
        )
        // Reads only the first row. When no row matches, url keeps its previous value and the
        // method still returns true.
        if (rs2.next()) {
            url = rs2.getString(0)
            val accessibilityText = rs2.getString(1)
        }
        rs2.close()
        return true
    }

    fun resolveUrl(): String? {
        val imageService = ImageService.getInstance()
        ensureHydrated()
        return imageService.buildImageUrl(url, null, true, 0)
    }
}
