/*
 * Stores one image URL for a product color in a local, region-scoped table, along with its place
 * in that color's display order. findOrCreate keys each image by color uid and URL, and hydrate
 * fills the fields lazily. setDisplayOrder persists and reports status only when the value
 * changes. queryResultSet builds one SELECT per source, joins them with UNION and sorts by
 * position in the result columns.
 */
package com.veldevan.shop.model

import com.veldevan.kernel.Logger
import com.veldevan.kernel.SqliteDB
import com.veldevan.kernel.SqliteResultSet
import com.veldevan.shop.util.CallingContext
import com.veldevan.shop.util.joinToString

class ProductColorImage : DataObject {

    private var productColorUid: String? = null
    private var url: String? = null
    private var displayOrder: Int? = null

    override val tableName: String
        get() = "product_color_image"
    override val scope: DataObjectScope
        get() = DataObjectScope.Region
    override val sources: List<DataObjectSource>
        get() = listOf(DataObjectSource.Local)

    constructor(context: ModelContext?, uid: String, source: DataObjectSource?) : super(context, uid, source)
    constructor(contextBearer: DataObject?) : super(contextBearer)

    fun createTables(db: SqliteDB) {
        db.execute("CREATE TABLE IF NOT EXISTS $tableName " +
                "(uid TEXT PRIMARY KEY NOT NULL," +
                "product_color_uid TEXT NOT NULL REFERENCES product_color(uid)," +
                "url TEXT NOT NULL," +
                "display_order INTEGER NOT NULL)")
        db.execute("CREATE INDEX IF NOT EXISTS product_color_image_display_order ON $tableName (product_color_uid,display_order)")
        // This uniqueness on color and URL matches the uid that findOrCreate builds from the same
        // pair, so one color cannot hold the same URL twice.
        db.execute("CREATE UNIQUE INDEX IF NOT EXISTS product_color_uid_url_unique ON $tableName(product_color_uid, url)")
    }

    fun setDisplayOrder(value: Int?, context: CallingContext?): Boolean {
        // Hydrating first makes the comparison run against the stored value. For example, a stored
        // 2 with value 2 returns false without persisting or notifying.
        ensureHydrated()
        var modified = false
        if (displayOrder != value) {
            displayOrder = value
            modified = true
        }
        if (modified) {
            persist()
            DataObjectStatus.notifyStatus(this, context)
        }
        return modified
    }

    override fun exists(db: SqliteDB, uid: String) =
            db.queryString("SELECT uid FROM main.$tableName WHERE uid = ?", uid) != null

    override fun hydrate(): Boolean {
        val db = context?.getDatabaseFor(this) ?: return false
        val cursor = db.query("SELECT product_color_uid, url, display_order FROM main.$tableName WHERE uid = ?", uid)
        if (cursor.next()) {
            productColorUid = cursor.getString(0)
            url = cursor.getString(1)
            displayOrder = cursor.getInt(2)
        }
        cursor.close()
        return true
    }

    override fun saveOrDelete(deleting: Boolean) {
        ensureHydrated()
        // REPLACE inserts a new row or overwrites the existing one that has the same uid primary
        // key. ensureHydrated above loads the stored fields before they are written back.
        val db = context?.getDatabase(DataObjectSource.Local, DataObjectScope.Region) ?: return
        when (deleting) {
            true -> db.execute("DELETE FROM main.$tableName WHERE uid = ?", uid)
            else -> db.execute("REPLACE INTO main.$tableName (uid, product_color_uid, url, display_order) VALUES (?, ?, ?, ?)",
                    mutableListOf(uid, productColorUid, url, displayOrder))
        }
    }

    override fun create(context: ModelContext?, uid: String, source: DataObjectSource?) =
            ProductColorImage(context, uid, source)

    override fun queryResultSet(filter: DataObjectFilter?, sort: DataObjectSort?): SqliteResultSet {
        val targetScope = DataObjectScope.Region
        // With sources holding only Local, the loop below builds a single clause against main. The
        // attach branch runs only for a source other than the local one.
        val localSource = sources.first()
        val db = context?.getDatabase(localSource, targetScope) ?: return SqliteResultSet()
        val selectionArgs = mutableListOf<Any?>()

        var order = ""
        var orderAddon = ""
        if(sort != null) {
            val direction = sort.direction.value
            when (sort.name) {
                // Columns 2 and 3 are the display order and product color uid added to each select
                DataObjectSort.SortName.Default -> { orderAddon += ", pci.display_order, pci.product_color_uid"; order += " ORDER BY 2 $direction, 3" }
                else -> Logger.e(this, "$sort is not supported")
            }
        }

        val clauses = mutableListOf<String>()
        sources.forEach { source ->
            var alias = "main"
            if(localSource !== source) {
                // If another source has no database or the attach fails, that source is skipped
                // rather than failing the query.
                alias = context?.getDatabase(source, targetScope)?.takeIf { db.attach(it) }?.alias ?: return@forEach
            }
            // DISTINCT applies to uid together with any added order columns.
            var from = "SELECT DISTINCT pci.uid$orderAddon FROM $alias."
            from += "$tableName AS pci"

            var restriction = ""
            // imageKey is compared with product_color_uid, restricting results to one color's
            // images.
            filter?.imageKey?.let {
                restriction += if (restriction.isEmpty()) " WHERE" else " AND"
                restriction += " pci.product_color_uid = ?"
                selectionArgs.add(it)
            }
            // regionCode is compared with product_color.product_uid, which needs the join.
            // Arguments are appended in clause order, so each ? lines up across the UNION.
            filter?.regionCode?.let {
                restriction += if (restriction.isEmpty()) " WHERE" else " AND"
                from += " JOIN product_color pc ON pc.uid = pci.product_color_uid"
                restriction += " pc.product_uid = ?"
                selectionArgs.add(it)
            }

            clauses.add("$from$restriction")
        }

        // The ORDER BY follows the whole UNION, which is why it names columns by position.
        return db.query(clauses.joinToString(" UNION ") + order, selectionArgs)
    }

    fun findOrCreate(productColorUid: String, url: String): ProductColorImage {
        // The uid combines both parts: color c1 and URL a.jpg give "c1:::a.jpg". The fields are
        // set in memory only, and nothing is persisted here.
        val image = getOrCreate<ProductColorImage>("$productColorUid:::$url", DataObjectSource.Local)
        image.productColorUid = productColorUid
        image.url = url
        return image
    }
}
