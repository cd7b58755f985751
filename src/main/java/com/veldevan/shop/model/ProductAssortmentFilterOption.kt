/*
 * Maps one option of an assortment filter to a row of the product_assortment_filter_option table,
 * keyed by the filter uid and the fusion option uid joined with ":::". newOption creates it.
 * createTables builds the table and adds later columns, filling fusion_uid from url_path. hydrate
 * loads a row into the fields, and each getter loads them through ensureHydrated. updateValues
 * compares six values and persists once if any changed, saveOrDelete writes or deletes the row,
 * and queryResultSet builds a filtered, sorted query of option uids, joining the filter table when
 * matching by assortment.
 */
package com.veldevan.shop.model

import app.gateway.TextUtils2
import com.veldevan.kernel.Logger
import com.veldevan.kernel.SqliteDB
import com.veldevan.kernel.SqliteResultSet
import com.veldevan.shop.util.CallingContext
import com.veldevan.shop.util.isDifferent
import com.veldevan.shop.util.nullIfEmpty
import java.util.Locale

class ProductAssortmentFilterOption : DataObject {

    constructor(contextBearer: DataObject?) : super(contextBearer)

    constructor(modelContext: ModelContext?, uid: String, source: DataObjectSource?) : super(modelContext, uid, source)

    private var productAssortmentFilterUid: String? = null

    private var fusionOptionUid: String? = null

    private var fusionUid: String? = null

    private var name: String? = null

    private var itemCount: Int? = null

    private var displayOrder: Int? = null

    /**
     * Unlike the other fields, this one is non-null and starts as false; the column it maps to
     * defaults to 0.
     */
    private var selected: Boolean = false

    private var colorGroup: String? = null

    /**
     * Uses the same ":::" key scheme as the filter; e.g. filter uid "A1:::F7" and option "O3" give
     * "A1:::F7:::O3". The key fields are set in memory and written with the row by saveOrDelete.
     */
    fun newOption(productAssortmentFilterUid: String, fusionOptionUid: String): ProductAssortmentFilterOption {
        return getOrCreate(this, "$productAssortmentFilterUid:::$fusionOptionUid", sources[0]).also {
            it.productAssortmentFilterUid = productAssortmentFilterUid
            it.fusionOptionUid = fusionOptionUid
        }
    }

    /**
     * Lower-cases only the first character with the default locale, so "Red Shoes" becomes "red
     * Shoes"; a null name gives an empty string.
     */
    val lowercaseName: String get() {
        ensureHydrated()
        val name = name ?:
            return ""
        return name.decapitalize(Locale.getDefault())
    }

    fun getDisplayOrder(): Int? {
        ensureHydrated()
        return displayOrder
    }

    fun getFusionOptionUid(): String? {
        ensureHydrated()
        return fusionOptionUid
    }

    fun getFusionUid(): String? {
        ensureHydrated()
        return fusionUid
    }

    fun isSelected(): Boolean {
        ensureHydrated()
        return selected
    }

    fun getItemCount(): Int? {
        ensureHydrated()
        return itemCount
    }

    fun createTables(db: SqliteDB) {
        if (!db.tableExists(TABLE_NAME)) {
            db.execute("CREATE TABLE $TABLE_NAME (uid TEXT PRIMARY KEY," +
                        "product_assortment_filter_uid TEXT NOT NULL,"+
                        "fusion_option_uid TEXT NOT NULL," +
                        "name TEXT DEFAULT NULL," +
                        "item_count NUMBER DEFAULT NULL," +
                        "display_order NUMBER NOT NULL)")
            db.execute("CREATE UNIQUE INDEX product_assortment_filter_option_unique ON $TABLE_NAME(product_assortment_filter_uid, fusion_option_uid);")
        }

        // Existing rows get selected = 0 from the column default, so they read as not selected.
        if (!db.hasColumn("selected", TABLE_NAME)) {
            db.execute("ALTER TABLE $TABLE_NAME ADD COLUMN selected BOOLEAN DEFAULT 0")
        }

        // The backfill below runs only in the same step that adds fusion_uid, so it happens once
        // per table.
        if (!db.hasColumn("fusion_uid", TABLE_NAME)) {
            db.execute("ALTER TABLE $TABLE_NAME ADD COLUMN fusion_uid TEXT DEFAULT NULL")

            // Fill the new column from the legacy url_path column where it exists
            if (db.hasColumn("url_path", TABLE_NAME)) {
                // SUBSTR from position 4 drops the first three characters, so url_path "/c/shoes"
                // gives fusion_uid "shoes"; rows whose url_path does not start with "/c/" keep a
                // null fusion_uid.
                db.execute("UPDATE $TABLE_NAME SET fusion_uid = SUBSTR(url_path, 4) WHERE url_path LIKE ?", "/c/%")
            }
        }

        if (!db.hasColumn("color_group", TABLE_NAME)) {
            db.execute("ALTER TABLE $TABLE_NAME ADD COLUMN color_group TEXT DEFAULT NULL")
        }
    }

    fun getName(): String? {
        ensureHydrated()
        return name
    }

    fun getProductAssortmentFilterUid(): String? {
        ensureHydrated()
        return productAssortmentFilterUid
    }

    /**
     * String values are compared with isDifferent and stored through nullIfEmpty, while the count,
     * order and selected flag use plain inequality. Returns true when at least one value changed,
     * after one persist and the status notice.
     */
    fun updateValues(fusionUid: String?, name: String?, itemCount: Int?, displayOrder: Int?, selected: Boolean, colorGroup: String?, context: CallingContext?): Boolean {
        // Loaded first so each comparison sees the stored value and not an unloaded field.
        ensureHydrated()
        var changed = false

        if (this.fusionUid.isDifferent(fusionUid)) {
            changed = true
            this.fusionUid = fusionUid.nullIfEmpty()
        }

        if (this.name.isDifferent(name)) {
            changed = true
            this.name = name.nullIfEmpty()
        }

        if (this.itemCount != itemCount) {
            changed = true
            this.itemCount = itemCount
        }

        if (this.displayOrder != displayOrder) {
            changed = true
            this.displayOrder = displayOrder
        }

        if (this.selected != selected) {
            changed = true
            this.selected = selected
        }

        if (this.colorGroup.isDifferent(colorGroup)) {
            changed = true
            this.colorGroup = colorGroup.nullIfEmpty()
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
     * Clears every option row in the database found for this object, whatever filter it belongs
     * to; with no database it does nothing.
     */
    override fun deleteAll() {
        val db = context?.getDatabaseFor(this) ?: return
        db.execute("DELETE FROM main.${tableName} WHERE 1")
    }

    override fun exists(db: SqliteDB, uid: String): Boolean {
        return db.queryString("SELECT uid FROM main.$TABLE_NAME WHERE uid = ?",
                uid) != null
    }

    /**
     * Keeps column positions fixed on tables that predate migration: a missing selected column
     * reads as NULL, and a missing fusion_uid is derived from url_path the same way createTables
     * fills it.
     */
    override fun hydrate(): Boolean {
        val db = context?.getDatabaseFor(this) ?: return false

        val selectColumn =
            if (!db.hasColumn("selected", TABLE_NAME)) "NULL"
            else "selected"

        val resultSet = db.query("SELECT product_assortment_filter_uid, fusion_option_uid, "+
            "${if(!db.hasColumn("fusion_uid", TABLE_NAME)) "SUBSTR(url_path, 4)" else "fusion_uid"}, " +
                "name, item_count, display_order, $selectColumn, color_group " +
                "FROM main.$TABLE_NAME WHERE uid = ?", uid)
        // If no row matches, the fields keep their values and true is still returned.
        if (resultSet.next()) {
            productAssortmentFilterUid = resultSet.getString(0)
            fusionOptionUid = resultSet.getString(1)
            fusionUid = resultSet.getString(2)
            name = resultSet.getString(3)
            itemCount = resultSet.getInt(4)
            displayOrder = resultSet.getInt(5)
            selected = resultSet.getBoolean(6)
            colorGroup = resultSet.getString(7)
        }
        resultSet.close()

        return true
    }

    override fun saveOrDelete(delete: Boolean) {
        ensureHydrated()
        val db = context?.getDatabaseFor(this) ?: return

        if (delete) {
            db.execute("DELETE FROM main.$TABLE_NAME WHERE uid = ?", uid)
        } else {
            // REPLACE inserts or overwrites the row with this uid; the list order matches the nine
            // placeholders.
            db.execute("REPLACE INTO main.$TABLE_NAME(uid, product_assortment_filter_uid, fusion_option_uid, fusion_uid, name, item_count, display_order, selected, color_group) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)",
                    listOf(uid, productAssortmentFilterUid, fusionOptionUid, fusionUid, name, itemCount, displayOrder, selected, colorGroup))
        }
    }

    override fun create(context: ModelContext?, uid: String, source: DataObjectSource?): DataObject {
        return ProductAssortmentFilterOption(context, uid, source)
    }

    /**
     * Returns matching option uids, or an empty result set when no database is found. Conditions
     * and parameters are appended in the same order; e.g. orderId "A1:::F7" and isZoned true give
     * WHERE pafo.product_assortment_filter_uid = ? AND pafo.selected = ? with params [A1:::F7,
     * true].
     */
    override fun queryResultSet(filter: DataObjectFilter?,
                                sort: DataObjectSort?): SqliteResultSet {
        val db = context?.getDatabase(filter?.source ?: source,
                DataObjectScope.Region) ?: return SqliteResultSet()
        var ret = ""
        val params = mutableListOf<Any>()

        val select = "SELECT DISTINCT pafo.uid FROM main.$TABLE_NAME AS pafo"
        var join = ""
        var where = ""
        var order = ""

        filter?.descriptionContains?.let {
            // The join is added only for descriptionContains, the one condition that reads a
            // filter column, and it links each option to its filter through the filter's uid.
            join = " JOIN ${ProductAssortmentFilter(this).tableName} AS paf ON paf.uid = pafo.product_assortment_filter_uid"
            where += when {
                where.isEmpty() -> " WHERE"
                else -> " AND"
            } + " paf.product_assortment_uid = ?"
            params.add(it)
        }

        filter?.orderId?.let {
            where += when {
                where.isEmpty() -> " WHERE"
                else -> " AND"
            } + " pafo.product_assortment_filter_uid = ?"
            params.add(it)
        }

        filter?.firstName?.let {
            where += when {
                where.isEmpty() -> " WHERE"
                else -> " AND"
            } + " pafo.fusion_option_uid = ?"
            params.add(it)
        }

        filter?.isZoned?.let {
            where += when {
                where.isEmpty() -> " WHERE"
                else -> " AND"
            } + " pafo.selected = ?"
            params.add(it)
        }

        // Sorting by display_order or by name uses pafo.uid to break ties; unsupported names are
        // logged and leave the order unset.
        sort?.let {
            val dir = sort.direction.value
            when (sort.name) {
                DataObjectSort.SortName.SORT_ORDER -> {
                    order += (when {
                        order.isEmpty() -> " ORDER BY"
                        else -> ","
                    }) + " pafo.display_order $dir, pafo.uid"
                }
                DataObjectSort.SortName.DESCRIPTION -> {
                    order += (when {
                        order.isEmpty() -> " ORDER BY"
                        else -> ","
                    }) + " pafo.name $dir, pafo.uid"
                }
                else -> Logger.e(logTag, "$sort is not supported")
            }
        }

        ret = select + join +where + order

        return db.query(ret, params)
    }

    fun getColorGroup(): String? {
        ensureHydrated()
        return colorGroup
    }

    companion object {
        private val TABLE_NAME: String = "product_assortment_filter_option"
    }
}

private val logTag: String = TextUtils2.getKotlinClassName(ProductAssortmentFilterOption::class.java)
