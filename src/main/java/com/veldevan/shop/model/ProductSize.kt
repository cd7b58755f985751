/*
 * Stores product sizes (uid, product uid, name, lowercased name, split name, display order) in the
 * product_size table and loads or saves one row by uid. Reads can come from the Static or Local
 * database, but saveOrDelete always writes to the Local region database. queryResultSet finds size
 * uids through product_sku, optionally narrowed by product, color, size, name and stock state. It
 * builds one SELECT per source, attaching the non-main databases, joins them with UNION and sorts
 * the outer select. getName hydrates before it answers.
 */
package com.veldevan.shop.model

import com.veldevan.kernel.SqliteDB
import com.veldevan.kernel.SqliteResultSet
import com.veldevan.shop.util.getLength
import com.veldevan.shop.util.joinToString
import java.util.concurrent.Semaphore

class ProductSize : DataObject {
    private var productUid: String? = null
    private var name: String? = null
    private var nameSplit: String? = null
    /**
     * Mirrors the NOT NULL display_order column, which the Custom sort orders by.
     */
    private var displayOrder: Int? = null

    init {
        Semaphore(1, true)
    }

    override val tableName: String
        get() = "product_size"

    constructor(contextBearer: DataObject?) : super(contextBearer)
    constructor(modelContext: ModelContext?, uid: String, source: DataObjectSource?) : super(
        modelContext,
        uid,
        source,
    )

    /**
     * IF NOT EXISTS makes repeat calls harmless. name_nocase holds the lowercased name written by
     * saveOrDelete and is read by the Name sort and the locale filter.
     */
    fun createTable(db: SqliteDB) {
        val sql = """
        CREATE TABLE IF NOT EXISTS $tableName (
            uid TEXT PRIMARY KEY NOT NULL,
            product_uid TEXT NOT NULL REFERENCES product(uid),
            name TEXT,
            name_nocase TEXT,
            name_split TEXT,
            display_order INTEGER NOT NULL
        )
        """
        db.execute(sql)
    }

    override val scope: DataObjectScope
        get() = DataObjectScope.Region

    override val sources: List<DataObjectSource>
        get() = listOf(
            DataObjectSource.Static,
            DataObjectSource.Local,
        )

    /**
     * A size exists when a row with this uid is found in the main schema of the given database.
     */
    override fun exists(db: SqliteDB, uid: String) =
        db.queryString("""SELECT uid FROM main.${tableName} WHERE uid = ?""", uid) != null

    override fun hydrate(): Boolean {
        // Returns false only without a database; when no row matches, it still returns true and
        // the fields keep their values.
        val db = context?.getDatabaseFor(this) as SqliteDB? ?: return false
        val sql =
            "SELECT name, name_split, product_uid, display_order FROM main.${tableName} WHERE uid = ?"
        val rs = db.rawQuery(sql, uid)

        if (rs.next()) {
            name = rs.getString(0)
            nameSplit = rs.getString(1)
            productUid = rs.getString(2)
            displayOrder = rs.getInt(3)
        }

        rs.close()
        return true
    }

    override fun saveOrDelete(delete: Boolean) {
        // Hydration runs first, even for a delete, so that the REPLACE rewrites all six columns
        // from loaded values.
        ensureHydrated()
        // Writes always target the Local region database, whichever source this object was read
        // from.
        val db = context?.getDatabase(
            DataObjectSource.Local,
            DataObjectScope.Region,
        ) ?: return

        if (delete) {
            db.execute(
                "DELETE FROM main.${tableName} WHERE uid = ?",
                uid,
            )
        } else {
            val sql =
                "REPLACE INTO main.${tableName} (uid, product_uid, name, name_nocase, name_split, display_order) VALUES (?, ?, ?, ?, ?, ?)"
            val args = mutableListOf<Any?>()
            addToList(args, uid)
            addToList(args, productUid)
            addToList(args, name)
            // name_nocase is derived here, so a name "XL" is stored as "xl"; it stays null when
            // name is null.
            addToList(args, name?.lowercase())
            addToList(args, nameSplit)
            addToList(args, displayOrder)
            db.execute(sql, args)
        }
    }

    override fun create2(context: ModelContext?, uid: String, source: DataObjectSource?) =
        ProductSize(context, uid, source)

    override fun queryResultSet(
        filter: DataObjectFilter?,
        sort: DataObjectSort?,
    ): SqliteResultSet {
        val scope = DataObjectScope.Region
        // filter.source narrows the query to that single source. Otherwise both Static and Local
        // are searched, and the first listed one becomes the main database.
        val sources = filter?.source?.let { listOf(it) } ?: this.sources
        val source = sources.firstOrNull()
        val db = context?.getDatabase(source, scope)
        // A missing source or main database yields an empty result set.
        if (source == null || db == null) return SqliteResultSet()

        val args = mutableListOf<Any?>()
        var sqlSuffix = ""
        var sortColumn = ""

        sort?.also { sort ->
            val direction = sort.direction.value
            when (sort.name) {
                // Each sort also adds its key and uid to every union branch through sortColumn,
                // because the outer ORDER BY can only see columns the subquery selects; uid breaks
                // ties.
                DataObjectSort.SortName.Custom -> {
                    sqlSuffix += " ORDER BY display_order ${direction}, uid"
                    sortColumn = ", psize.display_order AS display_order, psize.uid AS uid"
                }
                DataObjectSort.SortName.Name -> {
                    sqlSuffix += " ORDER BY name_nocase ${direction}, uid"
                    sortColumn = ", psize.name_nocase AS name_nocase, psize.uid AS uid"
                }
                else -> "$sort is not supported"
            }
        }

        val unions = mutableListOf<String>()

        // Builds one SELECT per source. Other sources are attached to the main database and read
        // through their alias, and a source whose attach fails is skipped.
        for (it in sources) {
            val inventoryDB: String
            if (source === it) {
                inventoryDB = "main"
            } else {
                val attachDB = context?.getDatabase(it, scope)
                if (attachDB == null || !db.attach(attachDB)) continue
                inventoryDB = attachDB.alias
            }

            val unionSql =
                "SELECT DISTINCT product_size_uid, ? AS _source$sortColumn FROM $inventoryDB.product_sku AS psku"
            // The source value is bound first in each branch. With sources Static and Local and
            // regionCode "p1", args become [Static value, "p1", Local value, "p1"].
            addToList(args, it.value)

            var sequel =
                """ JOIN $inventoryDB.${tableName} AS psize ON psize.uid = psku.product_size_uid"""
            var where = ""

            filter?.regionCode?.also {
                where += if (where.getLength() > 0) " AND" else " WHERE"
                where += " psku.product_uid = ?"
                addToList(args, it)
            }

            filter?.imageKey?.also {
                where += if (where.getLength() > 0) " AND" else " WHERE"
                where += " psku.product_color_uid = ?"
                addToList(args, it)
            }

            filter?.memberId?.also {
                where += if (where.getLength() > 0) " AND" else " WHERE"
                where += " psku.product_size_uid = ?"
                addToList(args, it)
            }

            // Stored names are compared with their spaces removed, so locale " XL " becomes "xl"
            // and matches a stored "X L".
            filter?.locale?.lowercase()?.trim()?.let { optionNoCase ->
                where += if (where.getLength() == 0) " WHERE" else " AND"
                where += " REPLACE(psize.name_nocase, ?, ?) = ?"
                addToList(args, " ")
                addToList(args, "")
                addToList(args, optionNoCase)
            }

            // isEnabled true keeps sizes that have an out-of-stock SKU and false keeps in-stock
            // ones, judged per SKU from whichever inventory data applies.
            filter?.isEnabled?.also { isActive ->
                val inventoryFilter = DataObjectFilter()
                inventoryFilter.regionCode = filter?.regionCode
                // When online inventory rows exist for this product, sku_online_inventory is
                // looked up. For the Local source it comes from that source's schema, otherwise
                // through attachedColumn on the local region database.
                if (SkuOnlineInventory(this).queryMap<SkuOnlineInventory>(inventoryFilter).size > 0) {
                    SkuOnlineInventory(this)
                    val inventoryTable = when (it) {
                        DataObjectSource.Local -> if (db.tableExists("sku_online_inventory")) "$inventoryDB.sku_online_inventory" else null
                        else -> db.attachedColumn(
                            "sku_online_inventory",
                            context?.localRegionDB,
                        )
                    }

                    // If no inventory table is found, this source gets no stock condition at all.
                    inventoryTable?.also { table ->
                        sequel += """ JOIN $inventoryDB.sku AS sku ON psku.sku_uid = sku.uid"""
                        sequel += """ LEFT JOIN ${table} AS si ON psku.sku_uid = si.uid"""
                        where += (if (where.getLength() == 0) " WHERE" else " AND") + " CASE WHEN si.in_stock IS NOT NULL THEN si.in_stock = ? ELSE sku.is_out_of_stock_online = ? END"
                        // in_stock decides when an inventory row exists, otherwise the SKU's
                        // is_out_of_stock_online flag does; the two booleans fill the CASE
                        // placeholders in that order.
                        addToList(args, !isActive)
                        addToList(args, isActive)
                    }
                } else {
                    where += (if (where.getLength() == 0) " WHERE" else " AND")

                    val soiTable = SkuOnlineInventory.getQualifiedTableName(db, context)
                    // Without product inventory rows, quantities come from the qualified
                    // SkuOnlineInventory table when the Config flag is on and that table resolves,
                    // with quantity 0 counting as out of stock. Otherwise the SKU flag is used.
                    if (Config.instance.isEisEcommBopisInventoryEnabled && soiTable != null) {
                        sequel += " JOIN $soiTable AS soi ON soi.uid = psku.sku_uid"
                        if (isActive) {
                            where += " soi.quantity = 0"
                        } else {
                            where += " soi.quantity > 0"
                        }
                    } else {
                        sequel += """ JOIN $inventoryDB.sku AS sku ON psku.sku_uid = sku.uid"""
                        where += " sku.is_out_of_stock_online = ?"
                        addToList(args, isActive)
                    }
                }
            }

            // Each branch is assembled as select, joins, then conditions, the same order in which
            // its args were appended.
            unions += "$unionSql$sequel$where"
        }

        // UNION drops duplicate rows, and the outer DISTINCT then merges a size found in several
        // sources, whose rows differ only in _source.
        val sql = """SELECT DISTINCT product_size_uid FROM (${unions.joinToString(" UNION ")})$sqlSuffix"""

        return db.rawQuery(sql, args)
    }

    fun getName(): String? {
        // Hydrates first so the returned name reflects the stored row.
        ensureHydrated()
        return name
    }
}
