package com.veldevan.shop.model

import com.veldevan.kernel.Logger
import com.veldevan.kernel.SqliteDB
import com.veldevan.kernel.SqliteResultSet
import com.veldevan.shop.util.CallingContext

/**
 * Rows are keyed by a uid built as "<productAssortmentUid>:::<fusionFilterUid>". The same pair is
 * covered by a unique index, so each assortment holds one row per fusion filter.
 */
class ProductAssortmentFilter : DataObject {

    constructor(contextBearer: DataObject?) : super(contextBearer)

    constructor(modelContext: ModelContext?, uid: String, source: DataObjectSource?) : super(modelContext, uid, source)

    private var productAssortmentUid: String? = null

    private var fusionFilterUid: String? = null

    private var name: String? = null

    private var displayOrder: Int? = null

    private var multiSelect: Boolean? = null

    private var pillStyle: Boolean? = null

    fun getDisplayOrder(): Int? {
        ensureHydrated()
        return displayOrder
    }

    /**
     * Uses the same composite uid that newFilter builds. For example, "A1" and "F7" look up
     * "A1:::F7".
     */
    fun findFilter(productAssortmentUid: String, fusionFilterUid: String): ProductAssortmentFilter? = findByUid("$productAssortmentUid:::$fusionFilterUid")

    fun getFusionFilterUid(): String? {
        ensureHydrated()
        return fusionFilterUid
    }

    fun getMultiSelect(): Boolean? {
        ensureHydrated()
        return multiSelect
    }

    fun getPillStyle(): Boolean? {
        ensureHydrated()
        return pillStyle
    }

    fun createTables(db: SqliteDB) {
        // The base table is created only once. multi_select and pill_style are always added by the
        // checks below, so new and older databases end with the same columns. Every step checks
        // first, so repeated calls are harmless.
        if (!db.tableExists(TABLE_NAME)) {
            db.execute("CREATE TABLE $TABLE_NAME (uid TEXT PRIMARY KEY, product_assortment_uid TEXT NOT NULL, fusion_filter_uid TEXT NOT NULL," +
                    "name TEXT NOT NULL, display_order NUMBER NOT NULL)")
            db.execute("CREATE UNIQUE INDEX product_assortment_filter_unique ON $TABLE_NAME(product_assortment_uid, fusion_filter_uid);")
        }

        if(!db.hasColumn("multi_select", "$TABLE_NAME")) {
            db.execute("ALTER TABLE $TABLE_NAME ADD COLUMN multi_select BOOLEAN")
        }

        if(!db.hasColumn("pill_style", "$TABLE_NAME")) {
            db.execute("ALTER TABLE $TABLE_NAME ADD COLUMN pill_style BOOLEAN")
        }
    }

    fun getName(): String? {
        ensureHydrated()
        return name
    }

    /**
     * Returns true only when at least one field differs. Only then is the row persisted and a
     * status notification sent, so unchanged input causes no write.
     */
    fun updateValues(name: String?, displayOrder: Int?, multiSelect: Boolean?, pillStyle: Boolean?, context: CallingContext?): Boolean {
        ensureHydrated()
        var changed = (this.name != name)
        if (changed)
            this.name = name

        if (this.displayOrder != displayOrder) {
            changed = true
            this.displayOrder = displayOrder
        }

        if(this.multiSelect != multiSelect) {
            changed = true
            this.multiSelect = multiSelect
        }

        if(this.pillStyle != pillStyle) {
            changed = true
            this.pillStyle = pillStyle
        }

        if (changed) {
            persist()
            DataObjectStatus.notifyStatus(this, context)
        }

        return changed
    }

    override val scope: DataObjectScope get() = DataObjectScope.Region

    override val sources: List<DataObjectSource> get() = listOf(DataObjectSource.Local, DataObjectSource.Static)

    override val tableName: String get() = TABLE_NAME

    /**
     * Clears every filter row, then calls remove on an option object bound to this context so
     * options are cleared as well.
     */
    override fun deleteAll() {
        val db = context?.getDatabaseFor(this) ?: return
        db.execute("DELETE FROM main.$TABLE_NAME WHERE 1")
        ProductAssortmentFilterOption(this).remove()
    }

    override fun exists(db: SqliteDB, uid: String): Boolean {
        return db.queryString("SELECT uid FROM main.$TABLE_NAME WHERE uid = ?",
                uid) != null
    }

    /**
     * Columns added by migration are read as NULL when absent, so hydration also works on a table
     * that createTables has not yet migrated. If no row matches uid, the fields keep their values
     * and true is still returned.
     */
    override fun hydrate(): Boolean {
        val db = context?.getDatabaseFor(this) ?: return false

        val resultSet = db.query("SELECT product_assortment_uid, fusion_filter_uid, name, display_order," +
                " ${if(!db.hasColumn("multi_select", TABLE_NAME)) "NULL" else "multi_select"}" +
                ", ${if(db.hasColumn("pill_style", TABLE_NAME)) "pill_style" else "NULL"}" +
                " FROM main.$TABLE_NAME WHERE uid = ?", uid)
        if (resultSet.next()) {
            productAssortmentUid = resultSet.getString(0)
            fusionFilterUid = resultSet.getString(1)
            name = resultSet.getString(2)
            displayOrder = resultSet.getInt(3)
            multiSelect = resultSet.getBoolean(4)
            pillStyle = resultSet.getBoolean(5)
        }
        resultSet.close()

        return true
    }

    override fun saveOrDelete(delete: Boolean) {
        ensureHydrated()
        val db = context?.getDatabaseFor(this) ?: return

        if (delete) {
            db.execute("DELETE FROM main.$TABLE_NAME WHERE uid = ?", uid)
            // Options point to their filter through product_assortment_filter_uid. They are
            // deleted along with it so none is left referring to a removed filter.
            db.execute("DELETE FROM main.${ProductAssortmentFilterOption(this).tableName} WHERE product_assortment_filter_uid = ?", uid)
        } else {
            // REPLACE overwrites any existing row with the same uid or the same
            // (product_assortment_uid, fusion_filter_uid) pair.
            db.execute("REPLACE INTO main.$TABLE_NAME(uid, product_assortment_uid, fusion_filter_uid, name, display_order, multi_select, pill_style) VALUES (?, ?, ?, ?, ?, ?, ?)", listOf(uid, productAssortmentUid, fusionFilterUid, name, displayOrder, multiSelect, pillStyle))
        }
    }

    override fun create(context: ModelContext?, uid: String, source: DataObjectSource?): DataObject {
        return ProductAssortmentFilter(context, uid, source)
    }

    override fun queryResultSet(filter: DataObjectFilter?, sort: DataObjectSort?): SqliteResultSet {
        // With no database, an empty result set is returned instead of running a query.
        val db = context?.getDatabase(filter?.source ?: source,
                DataObjectScope.Region) ?: return SqliteResultSet()
        var ret = ""
        val params = mutableListOf<Any>()

        val select = "SELECT DISTINCT paf.uid FROM main.$TABLE_NAME AS paf"
        var where = ""
        var order = ""

        // The descriptionContains value is matched against product_assortment_uid and email
        // against fusion_filter_uid. Params are added in the same order as their placeholders.
        filter?.descriptionContains?.let {
            where += when {
                where.isEmpty() -> " WHERE"
                else -> " AND"
            } + " paf.product_assortment_uid = ?"
            params.add(it)
        }

        filter?.email?.let {
            where += when {
                where.isEmpty() -> " WHERE"
                else -> " AND"
            } + " paf.fusion_filter_uid = ?"
            params.add(it)
        }

        // paf.uid follows each sort key as a tie-breaker, so rows with equal display_order or name
        // come back in a fixed order. An unsupported sort is logged and the query runs unordered.
        sort?.let {
            val dir = sort.direction.value
            when (sort.name) {
                DataObjectSort.SortName.SORT_ORDER -> {
                    order += (when {
                        order.isEmpty() -> " ORDER BY"
                        else -> ","
                    }) + " paf.display_order $dir, paf.uid"
                }
                DataObjectSort.SortName.DESCRIPTION -> {
                    order += (when {
                        order.isEmpty() -> " ORDER BY"
                        else -> ","
                    }) + " paf.name $dir, paf.uid"
                }
                else -> Logger.e(this, "$sort is not supported")
            }
        }

        ret = select + where + order

        return db.query(ret, params)
    }

    fun newFilter(productAssortmentUid: String, fusionFilterUid: String): ProductAssortmentFilter {
        // sources[0] is Local, so new filters are created in the local source.
        val ret = getOrCreate(this, "$productAssortmentUid:::$fusionFilterUid", sources[0])
        ret.productAssortmentUid = productAssortmentUid
        ret.fusionFilterUid = fusionFilterUid
        return ret
    }

    companion object {
        private val TABLE_NAME: String = "product_assortment_filter"
    }
}

private val logTag = ProductAssortmentFilter::class.java.ensureKotlinClassName()
