/*
 * Records a chosen value for a product category filter as a row of filter uid and value uid in the
 * local database. hydrate and saveOrDelete read and write that row through context.localDB.db.
 * getProductCategoryFilter loads the row, then looks up the linked filter by its uid.
 * queryResultSet joins the selections to the category-filter link table and the category table, so
 * callers can select by category uid or by filter uid and get back selection uids.
 */
package com.veldevan.shop.model

import com.veldevan.kernel.Logger
import com.veldevan.kernel.SqliteDB
import com.veldevan.kernel.SqliteResultSet

class SelectedProductCategoryFilter :
    DataObject {
    private var filterUid: String? = null
    private var valueUid: String? = null

    constructor(
        modelContext: ModelContext?,
        uid: String,
        source: DataObjectSource?,
    ) : super(modelContext, uid, source)

    constructor(contextBearer: DataObject?) : super(contextBearer)

    /**
     * Returns whatever findByUid yields, possibly null.
     */
    fun getProductCategoryFilter(): ProductCategoryFilter? =
        ProductCategoryFilter(this).also {
            // Runs inside also, after the ProductCategoryFilter is built but before findByUid
            // reads filterUid, so the lookup uses the stored filter uid.
            this.ensureHydrated()
        }.findByUid(this.filterUid)

    override val tableName: String
        get() = "selected_product_category_filter"

    override val scope: DataObjectScope get() = DataObjectScope.Region

    override val sources: List<DataObjectSource> get() = listOf(DataObjectSource.Local)

    override fun deleteAll() {
        // Goes straight to localDB, and table names carry no main. prefix here; a missing local
        // database makes this a no-op.
        val db = context?.localDB?.db ?: return
        db.execute("DELETE FROM $tableName WHERE 1")
    }

    override fun exists(db: SqliteDB, uid: String): Boolean =
        db.queryString("SELECT uid FROM $tableName WHERE uid = ?", uid) != null

    override fun hydrate(): Boolean {
        val db = context?.localDB?.db ?: return false

        val rs =
            db.rawQuery(
                "SELECT filter_uid, value_uid FROM ${this.tableName} WHERE uid = ?",
                this.uid,
            )

        if (rs.next()) {
            // Columns are looked up by name, so their order in the SELECT can change without
            // touching these lines.
            this.filterUid = rs.getString(rs.getColumnIndex("filter_uid"))
            this.valueUid = rs.getString(rs.getColumnIndex("value_uid"))
        }

        rs.close()
        return true
    }

    override fun saveOrDelete(delete: Boolean) {
        this.ensureHydrated()

        val db = context?.localDB?.db ?: return
        if (delete) {
            db.execute("DELETE FROM ${this.tableName} WHERE uid = ?", this.uid)
            return
        }

        db.execute(
            "REPLACE INTO ${this.tableName} (uid, filter_uid, value_uid) VALUES (?, ?, ?)",
            this.uid,
            this.filterUid,
            this.valueUid,
        )
    }

    override fun create(
        modelContext: ModelContext?,
        uid: String,
        source: DataObjectSource?,
    ): DataObject = SelectedProductCategoryFilter(modelContext, uid, source)

    override fun queryResultSet(
        filter: DataObjectFilter?,
        sort: DataObjectSort?,
    ): SqliteResultSet {
        val db = context?.localDB?.db
        val pcfpclTable =
            context?.qualifiedTableName("product_category_product_category_filter_link")
        val pcTable = context?.qualifiedTableName("product_category")

        // Both joined table names come from qualifiedTableName. If either is unavailable, or the
        // database is, an empty result set is returned.
        if (db == null || pcfpclTable == null || pcTable == null) return SqliteResultSet()

        val values = mutableListOf<Any?>()
        var query = "SELECT spcf.uid FROM ${this.tableName} AS spcf"
        // The inner JOIN drops selections whose filter is linked to no category. A filter linked
        // to several categories yields one row per link, and with no DISTINCT the same uid can
        // then appear more than once.
        query += " JOIN $pcfpclTable AS pcfpcl ON spcf.filter_uid = pcfpcl.product_category_filter_uid LEFT JOIN $pcTable AS pc ON pcfpcl.product_category_uid = pc.uid"

        var where = ""

        // A non-null firstNameContains is matched against pc.uid, and emailContains against
        // spcf.filter_uid. Both set gives " WHERE pc.uid = ? AND spcf.filter_uid = ?".
        filter?.firstNameContains?.let {
            where += (if (where.length > 0) " AND" else " WHERE") + " pc.uid = ?"
            values.add(it)
        }

        filter?.emailContains?.let {
            where += (if (where.isEmpty()) " WHERE" else " AND") + " spcf.filter_uid = ?"
            values.add(it)
        }

        var order = ""

        if (sort != null) {
            val direction = sort.direction.value
            // Only the Default sort orders the rows, by selection uid. Any other name is logged
            // and leaves the query unsorted.
            when (sort.name) {
                DataObjectSort.SortName.Default -> order += " ORDER BY spcf.uid $direction"
                else -> Logger.e(this, "$sort is not supported")
            }
        }

        return db.rawQuery("$query$where$order", values)
    }

    fun createTable(db: SqliteDB) {
        if (!db.tableExists(this.tableName)) {
            // filter_uid and value_uid are NOT NULL, so a row can't be stored while either field
            // is null.
            db.execute(
                "CREATE TABLE ${this.tableName} (uid TEXT PRIMARY KEY,filter_uid TEXT NOT NULL,value_uid TEXT NOT NULL)",
            )
        }
    }
}
