package com.veldevan.shop.model

import com.veldevan.kernel.SqliteDB
import com.veldevan.kernel.SqliteResultSet
import java.util.concurrent.Semaphore

/**
 * A sort choice offered for an assortment, with its label, display order and whether it is the
 * selected one.
 */
class ProductAssortmentSortOption : DataObject {
    private var productAssortmentUid: String? = null
    private var fusionSortUid: String? = null
    private var names: String? = null
    private var displayOrder: Int? = null
    private var selected: Boolean = false
    private val makeTableLock = Semaphore(1)

    constructor(modelContext: ModelContext?, uid: String, source: DataObjectSource?) : super(modelContext, uid, source)

    constructor(contextBearer: DataObject?) : super(contextBearer)

    override fun create2(
        context: ModelContext?,
        uid: String,
        source: DataObjectSource?
    ): DataObject {
        return ProductAssortmentSortOption(context, uid, source)
    }


    override val sources get() = listOf(DataObjectSource.Local, DataObjectSource.Static)
    override val scope get() = DataObjectScope.Region

    override val tableName: String
        get() = "product_assortment_sort_option"

    override fun deleteAll() {
        val db = context?.getDatabase(DataObjectSource.Local, DataObjectScope.Region)
            ?: return
        val query = "DELETE FROM main.$tableName WHERE 1"
        db.execute(query)
    }

    override fun exists(db: SqliteDB, uid: String) : Boolean {
        if (!db.tableExists(tableName)) {
            return false
        }
        val query = "SELECT uid FROM main.$tableName WHERE uid = ?"
        return db.queryString(query, uid) != null
    }

    override fun hydrate(): Boolean {
        val db = context?.getDatabaseFor(this) ?: return false
        // The name column is read into names.
        val query = "SELECT product_assortment_uid, fusion_sort_uid, name, display_order, selected FROM main.$tableName WHERE uid = ?"
        val stmt = db.query(query, uid)
        if (stmt.next()) {
            productAssortmentUid = stmt.getString(0)
            fusionSortUid = stmt.getString(1)
            names = stmt.getString(2)
            displayOrder = stmt.getInt(3)
            selected = stmt.getBoolean(4)
        }
        stmt.finish()
        return true
    }

    /**
     * Only the save path hydrates; a delete needs just the uid.
     */
    override fun saveOrDelete(delete: Boolean) {
        val db = context?.getDatabaseFor(this) ?: return
        if (delete) {
            val query = "DELETE FROM main.$tableName WHERE uid = ?"
            db.execute(query, uid)
        } else {
            ensureHydrated()
            val query = "REPLACE INTO main.$tableName(uid, product_assortment_uid, fusion_sort_uid, name, display_order, selected) VALUES (?, ?, ?, ?, ?, ?)"
            val list = arrayListOf<Any?>()
            addArg(list, uid)
            addArg(list, productAssortmentUid)
            addArg(list, fusionSortUid)
            addArg(list, names)
            addArg(list, displayOrder)
            addArg(list, selected)
            db.execute(query, list)
        }
    }

    override fun queryResultSet(
        filter: DataObjectFilter?,
        sort: DataObjectSort?
    ): SqliteResultSet {
        // A source given in the filter takes precedence over this object's own.
        val source = filter?.source ?: source
        val db =
            context?.getDatabase(source, DataObjectScope.Region)
        // A missing table yields an empty result set instead of a query on a table that is not
        // there.
        if (db == null || !db.tableExists(tableName)) {
            return SqliteResultSet()
        }

        val args = arrayListOf<Any?>()
        val defaultQuery = "SELECT DISTINCT paso.uid, ? AS _source FROM main.$tableName AS paso"
        // The _source placeholder comes before any WHERE placeholder, so its argument must be
        // added first.
        addArg(args, source?.value)

        val where = StringBuilder("")
        val order = StringBuilder("")

        // descriptionContains is matched against product_assortment_uid and isZoned against
        // selected.
        filter?.descriptionContains?.let { session ->
            where.append(if (where.isEmpty()) " WHERE" else " AND")
            where.append(" paso.product_assortment_uid = ?")
            addArg(args, session)
        }
        filter?.isZoned?.let { isSelected ->
            where.append(if (where.isEmpty()) " WHERE" else " AND")
            where.append(" paso.selected = ?")
            addArg(args, isSelected)
        }

        if (sort != null) {
            val direction = sort.direction.sqlValue
            // Ordinals of DataObjectSort.SortName that this table can be sorted by
            when (sort.name.ordinal) {
                // Ordinal 0 orders by display_order and 5 by name. uid breaks ties, so rows with
                // equal keys keep a fixed order. Any other sort only prints a message and adds no
                // ORDER BY.
                0 -> {
                    order.append(if (order.isEmpty()) " ORDER BY" else ",")
                    order.append(" paso.display_order $direction, paso.uid")
                }
                5 -> {
                    order.append(if (order.isEmpty()) " ORDER BY" else ",")
                    order.append(" paso.name $direction, paso.uid")
                }
                else -> println("$sort is not supported")
            }
        }
        return db.query(
            "$defaultQuery$where$order",
            args
        )
    }

    /**
     * Creates the table only when it is absent, so calling this again is harmless. The unique
     * index allows one row per assortment and sort uid pair. In SQLite, a REPLACE that repeats a
     * pair under another uid deletes the older row.
     */
    fun createTable(db: SqliteDB) {
        if (!db.tableExists(tableName)) {
            val query = "\n            CREATE TABLE $tableName (\n" +
                    "                uid TEXT PRIMARY KEY,\n" +
                    "                product_assortment_uid TEXT NOT NULL,\n" +
                    "                fusion_sort_uid TEXT NOT NULL,\n" +
                    "                name TEXT DEFAULT NULL,\n" +
                    "                display_order NUMBER NOT NULL,\n" +
                    "                selected BOOLEAN NOT NULL DEFAULT 0\n" +
                    "            );\n" +
                    "            "
            db.execute(query)
            db.execute("CREATE UNIQUE INDEX ${tableName}_unique ON $tableName(product_assortment_uid, fusion_sort_uid);")
        }
    }


}
