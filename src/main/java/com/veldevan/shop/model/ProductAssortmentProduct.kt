/*
 * Maps one row of the product_assortment_product table, which links an assortment uid to a product
 * uid with a display order, onto a DataObject. hydrate fills the three fields from the row keyed
 * by uid. saveOrDelete either upserts that row or deletes it together with the matching rows of
 * the color table. getOrCreate builds the uid from both keys, and queryResultSet returns matching
 * uids for listing. setDisplayOrder and saveOrDelete call ensureHydrated first, so they compare
 * and write stored values rather than unset defaults.
 */
package com.veldevan.shop.model

import com.veldevan.kernel.SqliteDB
import com.veldevan.kernel.SqliteResultSet
import com.veldevan.shop.util.CallingContext

class ProductAssortmentProduct : DataObject {
    private var productAssortmentUid: String? = null
    private var productUid: String? = null
    private var displayOrder: Int? = null

    constructor(modelContext: ModelContext?, uid: String, source: DataObjectSource?) : super(modelContext, uid, source)

    constructor(contextBearer: DataObject?) : super(contextBearer)

    override fun create2(
        context: ModelContext?,
        uid: String,
        source: DataObjectSource?
    ): DataObject {
        return ProductAssortmentProduct(context, uid, source)
    }

    /**
     * Returns true only when the value differs, in which case it stores the value, persists it and
     * then reports the change through DataObjectStatus. For example, setting 4 when the loaded
     * value is 4 writes nothing and returns false.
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

    /**
     * Local comes first, so getOrCreate below creates new links in the local source.
     */
    override val sources get() = listOf(DataObjectSource.Local, DataObjectSource.Static)
    override val scope get() = DataObjectScope.Region

    override val tableName: String
        get() = "product_assortment_product"

    override fun deleteAll() {
        // Does nothing when no local database is open.
        val db = context?.localDB?.db ?: return
        db.execute("DELETE FROM $tableName WHERE 1")
        // Also calls remove on a color object built from this one.
        ProductAssortmentProductColor(this).remove()
    }

    /**
     * Returns false instead of querying when the table has not been created in this database.
     */
    override fun exists(db: SqliteDB, uid: String) : Boolean {
        if (!db.tableExists(tableName)) {
            return false
        }
        val query = "SELECT uid FROM main.$tableName WHERE uid = ?"
        return db.queryString(query, uid) != null
    }

    /**
     * Returns false only when no database is available. When no row matches, it still returns true
     * and leaves the fields as they were.
     */
    override fun hydrate(): Boolean {
        val db = context?.getDatabaseFor(this) ?: return false
        val query = "SELECT product_assortment_uid, product_uid, display_order FROM $tableName WHERE uid = ?"
        val stmt = db.query(query, uid)
        if (stmt.next()) {
            productAssortmentUid = stmt.getString(0)
            productUid = stmt.getString(1)
            displayOrder = stmt.getInt(2)
        }
        stmt.close()
        return true
    }

    override fun saveOrDelete(delete: Boolean) {
        // Hydration runs before the branch because the delete needs the assortment and product
        // uids to find the color rows.
        ensureHydrated()
        val db = context?.localDB?.db ?: return
        if (delete) {
            val query = "DELETE FROM $tableName WHERE uid = ?"
            db.execute(query, uid)
            // Color rows of the same assortment and product are deleted with it.
            db.execute("DELETE FROM ${ProductAssortmentProductColor(this).tableName} WHERE product_assortment_uid = ? AND product_uid = ?", productAssortmentUid, productUid)
        } else {
            // REPLACE inserts the row or overwrites any row it conflicts with on a key, so
            // repeated saves do not add copies.
            val query = "REPLACE INTO $tableName(uid, product_assortment_uid, product_uid, display_order) VALUES (?, ?, ?, ?)"
            val list = arrayListOf<Any?>(uid, productAssortmentUid, productUid, displayOrder)
            db.execute(query, list)
        }
    }

    override fun queryResultSet(
        filter: DataObjectFilter?,
        sort: DataObjectSort?
    ): SqliteResultSet {
        // Uses the filter's source when one is given, else this object's own, and returns an empty
        // result set when no database matches.
        val db = context?.getDatabase(filter?.source ?: source, DataObjectScope.Region) ?: return SqliteResultSet()
        val args = arrayListOf<Any?>()
        val query = "SELECT DISTINCT pap.uid FROM main.$tableName AS pap"

        var where = ""
        // descriptionContains supplies the assortment uid and assortmentUid supplies the product
        // uid. The first condition is prefixed WHERE and later ones AND, with args in the same
        // order, so both filters give WHERE pap.product_assortment_uid = ? AND pap.product_uid =
        // ?.
        filter?.descriptionContains?.let { session ->
            where += (if (where.isEmpty()) " WHERE" else " AND") + " pap.product_assortment_uid = ?"
            args.add(session)
        }
        filter?.assortmentUid?.let { productUid ->
            where += (if (where.isEmpty()) " WHERE" else " AND") + " pap.product_uid = ?"
            args.add(productUid)
        }

        // Groups results by assortment and lists each assortment's products in display order.
        val order = " ORDER BY pap.product_assortment_uid, pap.display_order"
        return db.query(query + where + order, args)
    }

    /**
     * Joins the keys with ':::', so a1 and p9 give the uid a1:::p9, then sets both key fields in
     * memory; this method itself writes nothing.
     */
    fun getOrCreate(productAssortmentUid: String, productUid: String):ProductAssortmentProduct {
        val p = getOrCreate(this, "$productAssortmentUid:::$productUid", sources[0])
        p.productAssortmentUid = productAssortmentUid
        p.productUid = productUid
        return p
    }
}
