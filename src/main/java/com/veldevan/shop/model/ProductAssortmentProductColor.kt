/*
 * Maps one row of product_assortment_product_color, which ties an assortment, a product and a
 * product color together with a display order. hydrate loads the four fields by uid, saveOrDelete
 * upserts or deletes the row in the local region database, and queryResultSet lists matching uids.
 * getOrCreate derives the uid from all three keys. setDisplayOrder and saveOrDelete hydrate first
 * so that they work on the stored values.
 */
package com.veldevan.shop.model

import com.veldevan.kernel.SqliteDB
import com.veldevan.kernel.SqliteResultSet
import com.veldevan.shop.util.CallingContext

class ProductAssortmentProductColor : DataObject {
    private var productAssortmentUid: String? = null
    private var productUid: String? = null
    private var productColorUid: String? = null
    private var displayOrder: Int? = null

    constructor(modelContext: ModelContext?, uid: String, source: DataObjectSource?) : super(modelContext, uid, source)

    constructor(contextBearer: DataObject?) : super(contextBearer)

    companion object {}

    override fun create2(
        context: ModelContext?,
        uid: String,
        source: DataObjectSource?
    ): DataObject {
        return ProductAssortmentProductColor(context, uid, source)
    }

    /**
     * Writes and reports only on a real change and returns whether one happened. For example,
     * moving from 2 to 5 persists and returns true, while 5 to 5 returns false.
     */
    fun setDisplayOrder(displayOrder: Int?, source: CallingContext?): Boolean {
        ensureHydrated()
        val isChanged = this.displayOrder != displayOrder
        if (isChanged) {
            this.displayOrder = displayOrder
            persist()
        }
        if (isChanged) {
            DataObjectStatus.notifyStatus(this, source)
        }
        return isChanged
    }

    override val sources get() = listOf(DataObjectSource.Local, DataObjectSource.Static)
    override val scope get() = DataObjectScope.Region

    override val tableName: String
        get() = "product_assortment_product_color"

    override fun deleteAll() {
        // Clears every row of the table in the database chosen for this object, or does nothing
        // when there is none.
        val db = context?.getDatabaseFor(this) ?: return
        db.execute("DELETE FROM main.$tableName WHERE 1")
    }

    /**
     * True when a row with this uid is present in the main schema of db.
     */
    override fun exists(db: SqliteDB, uid: String) : Boolean {
        val query = "SELECT uid FROM main.$tableName WHERE uid = ?"
        return db.queryString(query, uid) != null
    }

    /**
     * Returns true whenever a database is found, even when no row matches; in that case the fields
     * keep their previous values.
     */
    override fun hydrate(): Boolean {
        val db = context?.getDatabaseFor(this) ?: return false
        val query = "SELECT product_assortment_uid, product_uid, product_color_uid, display_order FROM $tableName WHERE uid = ?"
        val stmt = db.query(query, uid)
        if (stmt.next()) {
            productAssortmentUid = stmt.getString(0)
            productUid = stmt.getString(1)
            productColorUid = stmt.getString(2)
            displayOrder = stmt.getInt(3)
        }
        stmt.close()
        return true
    }

    override fun saveOrDelete(delete: Boolean) {
        // Hydrating first stops fields that were never loaded from being written as null by the
        // REPLACE below.
        ensureHydrated()
        // Always writes to the local source in region scope, whatever source the object was loaded
        // from.
        val db = context?.getDatabase(DataObjectSource.Local, DataObjectScope.Region) ?: return
        if (delete) {
            db.execute("DELETE FROM $tableName WHERE uid = ?", uid)
        } else {
            val query = "REPLACE INTO $tableName(uid, product_assortment_uid, product_uid, product_color_uid, display_order) VALUES (?, ?, ?, ?, ?)"
            val list = arrayListOf<Any?>(uid, productAssortmentUid, productUid, productColorUid, displayOrder)
            db.execute(query, list)
        }
    }

    override fun queryResultSet(
        filter: DataObjectFilter?,
        sort: DataObjectSort?
    ): SqliteResultSet {
        val db = context?.getDatabase(filter?.source ?: source, DataObjectScope.Region) ?: return SqliteResultSet()
        val args = arrayListOf<Any?>()
        val query = "SELECT DISTINCT papc.uid FROM main.$tableName AS papc"

        var where = ""
        // descriptionContains selects the assortment and assortmentUid selects the product. The
        // query has no condition on the color uid, so it returns every color row for that pair.
        filter?.descriptionContains?.let { session ->
            where += (if (where.isEmpty()) " WHERE" else " AND") + " papc.product_assortment_uid = ?"
            args.add(session)
        }
        filter?.assortmentUid?.let { productUid ->
            where += (if (where.isEmpty()) " WHERE" else " AND") + " papc.product_uid = ?"
            args.add(productUid)
        }

        // Orders rows by assortment first, then by display order within each assortment.
        val order = " ORDER BY papc.product_assortment_uid, papc.display_order"
        return db.query(query + where + order, args)
    }

    /**
     * With a1, p9 and c3 the uid becomes a1:::p9:::c3. The three keys are only set in memory here,
     * so they reach the table only when the object is saved.
     */
    fun getOrCreate(productAssortmentUid: String, productUid: String, productColorUid: String):ProductAssortmentProductColor {
        val p = getOrCreate(this, "$productAssortmentUid:::$productUid:::$productColorUid", sources[0])
        p.productAssortmentUid = productAssortmentUid
        p.productUid = productUid
        p.productColorUid = productColorUid
        return p
    }
}
