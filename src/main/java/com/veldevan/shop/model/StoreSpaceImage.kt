/*
 * Maps rows of the store_space_image table. queryResultSet returns image uids, optionally
 * restricted to one store space and to one tag through the link table, and ordered by display
 * order. exists checks a given uid, and hydrate reads the url and accessibility text of one row.
 * The query and hydrate methods get the database from the model context and return an empty result
 * set or false without it.
 */
package com.veldevan.shop.model

import com.veldevan.kernel.SqliteDB
import com.veldevan.kernel.SqliteResultSet

class StoreSpaceImage : DataObject {
    override val tableName: String
        get() = "store_space_image"

    constructor(context: ModelContext?, uid: String, source: DataObjectSource?) : super(
        context,
        uid,
        source
    ) {
    }

    override val scope: DataObjectScope
        get() = DataObjectScope.Region

    override val sources: List<DataObjectSource>
        get() = listOf(DataObjectSource.Static)

    override fun create(context: ModelContext?, uid: String, source: DataObjectSource?): DataObject {
        return StoreSpaceImage(context, uid, source)
    }

    override fun queryResultSet(filter: DataObjectFilter?, sort: DataObjectSort?): SqliteResultSet {
        val context = context ?: return SqliteResultSet()
        val db = context.getDatabaseFor(this) ?: return SqliteResultSet()
        val param: MutableList<Any?> = ArrayList()
        val tables = StringBuilder("")
        val wheres = StringBuilder("")
        val orders = StringBuilder("")

        if (filter != null) {
            // filter.qualifier is bound as the store space uid, whereas the store image query
            // filters by shortName.
            if (filter.qualifier != null) {
                wheres.append(if (wheres.length > 0) " AND" else " WHERE")
                wheres.append(" ssi.store_space_uid = ?")
                param.add(filter.qualifier)
            }
            // The tag filter needs the link table, so the JOIN goes into tables and lands before
            // the WHERE clause. With both filters the params are [qualifier, transactionId].
            if (filter.transactionId != null) {
                tables.append(" JOIN store_space_image_store_space_image_tag_link as ssissitl ON ssi.uid = ssissitl.store_space_image_uid")
                wheres.append(if (wheres.length > 0) " AND" else " WHERE")
                wheres.append(" store_space_image_tag_uid = ?")
                param.add(filter.transactionId)
            }
        }

        if (sort != null) {
            val direction = sort.direction.value
            when (sort.name) {
                DataObjectSort.SortName.DisplayOrder -> orders.append(" ORDER BY ssi.display_order " + direction)
                // Other sort orders are not supported and are ignored
                else -> "$sort is not supported"
            }
        }
        // Selects only ssi.uid, so callers receive uids rather than image data.
        return db.query(
            "SELECT ssi.uid" +
                    " FROM main." + tableName + " AS ssi" +
                    tables.toString() +
                    wheres.toString() +
                    orders.toString(), param
        )
    }

    override fun exists(db: SqliteDB, uid: String): Boolean {
        return db.queryString(
            "SELECT uid FROM main.store_space_image WHERE uid = ?",
            uid
        ) != null
    }

    override fun hydrate(): Boolean {
        val context = context ?: return false
        val db = context.getDatabaseFor(this) ?: return false
        val rs2 = db.query(
            "SELECT url, accessibility_text" +
                    " FROM main." + tableName + " WHERE uid = ?", uid
        )
        // Reads only the first row, and returns true even when none matched.
        if (rs2.next()) {
            val url = rs2.getString(0)
            val accessibilityText = rs2.getString(1)
        }
        rs2.close()
        return true
    }
}
