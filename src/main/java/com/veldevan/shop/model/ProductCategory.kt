/*
 * Represents a product category row from the region database, exposing name, unifiedId and
 * genderUid through getters that load the row on first use via ensureHydrated. queryResultSet
 * assembles one SELECT DISTINCT over product_category from optional joins, WHERE conditions and
 * ORDER BY terms chosen by the filter and sort. homeTopCategories is a preset filter passed to
 * findAll, and findByUnifiedId resolves a category by a direct uid lookup on unified_id.
 * Categories come only from the static source.
 */
package com.veldevan.shop.model

import android.text.TextUtils
import com.veldevan.kernel.Logger
import com.veldevan.kernel.SqliteDB
import com.veldevan.kernel.SqliteResultSet

class ProductCategory : DataObject {
    var name: String? = null
        get() {
            ensureHydrated()
            return field
        }
        private set
    var unifiedId: String? = null
        get() {
            ensureHydrated()
            return field
        }
        private set
    var genderUid: String? = null
        get() {
            ensureHydrated()
            return field
        }
        private set

    constructor(modelContext: ModelContext?, uid: String, source: DataObjectSource?) : super(modelContext, uid, source) {
    }

    constructor(contextBearer: DataObject? = null) : super(contextBearer) {
    }

    /**
     * Sets only isHomeTopCategory, so the filter picks the root categories that have a gender, in
     * the order that branch of queryResultSet defines.
     */
    fun homeTopCategories(): List<ProductCategory> {
        val filter: DataObjectFilter = DataObjectFilter()
        filter.isHomeTopCategory = true
        return findAll(filter)
    }

    override val scope: DataObjectScope get() {
        return DataObjectScope.Region
    }

    override val sources: List<DataObjectSource> get() {
        return listOf(DataObjectSource.Static)
    }

    override fun exists(db: SqliteDB, uid: String): Boolean {
        return db.queryString("SELECT uid FROM main.${tableName} WHERE uid = ?", uid) != null
    }

    override fun hydrate(): Boolean {
        // Uses regionDB directly with an unqualified table name, and returns true even when no row
        // matches.
        val db = context?.regionDB ?: return false
        val rs = db.rawQuery("SELECT name, unified_id, gender_uid, description, icon_url, carousel_image_url, suppress_count FROM ${tableName} WHERE uid = ?", uid)
        if (rs.next()) {
            name = rs.getString(rs.getColumnIndex("name"))
            unifiedId = rs.getString(rs.getColumnIndex("unified_id"))
            genderUid = rs.getString(rs.getColumnIndex("gender_uid"))
            // the remaining columns are read but not kept
            rs.getString(rs.getColumnIndex("description"))
            rs.getString(rs.getColumnIndex("icon_url"))
            rs.getString(rs.getColumnIndex("carousel_image_url"))
            rs.getBoolean(rs.getColumnIndex("suppress_count"))
        }
        rs.close()
        return true
    }

    override val tableName: String
        get() {
            return "product_category"
        }

    override fun create2(context: ModelContext?, uid: String, source: DataObjectSource?): DataObject? {
        return ProductCategory(context, uid, source)
    }

    override fun queryResultSet(filter: DataObjectFilter?, sort: DataObjectSort?): SqliteResultSet {
        val context = context
        val db = context?.regionDB
        if (db == null) return SqliteResultSet()
        val bind = mutableListOf<Any?>()
        var orderBy = ""
        var join = ""
        var where = ""
        // Placeholders appear in join, then where, then orderBy, and values are bound in that same
        // order; the regionCode join is added first, and the closure join added for gender carries
        // no placeholder, so its value follows the earlier WHERE values.
        if (filter != null) {
            if (filter.regionCode != null) {
                join += " INNER JOIN product_product_category_link AS ppcl ON pc.uid = ppcl.product_category_uid AND ppcl.product_uid = ?"
                bind.add(filter.regionCode)
            }
            filter.firstNameContains?.let {
                // The marker value :::topmost::: selects root categories; any other value is bound
                // as the parent uid.
                if (":::topmost:::" == it) {
                    where += where.length.let { if (it > 0) " AND" else " WHERE" } + " pc.parent_uid IS NULL"
                } else {
                    where += where.length.let { if (it > 0) " AND" else " WHERE" } + " pc.parent_uid = ?"
                    bind.add(filter.firstNameContains)
                }
            }
            filter.jobId?.let {
                where += TextUtils.isEmpty(where).let { if (!it) " AND " else " WHERE " } + " pc.gender_uid = ?"
                bind.add(filter.jobId)
            }
            filter.gender?.let {
                // Depth 1 in the closure table keeps only direct children of the given parent uid.
                join += " INNER JOIN product_category_closure AS pcc ON pc.uid = pcc.child_uid"
                where += where.length.let { if (it > 0) " AND" else " WHERE" } + " pcc.parent_uid = ? AND pcc.depth = 1"
                bind.add(filter.gender)
            }
            filter.isBackordered?.let {
                where += where.length.let { if (it > 0) " AND" else " WHERE" } + " pc.show_in_home_categories = ?"
                bind.add(filter.isBackordered)
            }
            filter.isHomeTopCategory?.let { isHomeTopCategory ->
                if (isHomeTopCategory) {
                    where += where.length.let { if (it == 0) " WHERE" else " AND" } + " parent_uid IS NULL and gender_uid IS NOT NULL"
                    // Example: the four bound gender values rank rows with equal display_order as
                    // all 0, female 1, male 2, girl 3 and anything else 4.
                    orderBy += " ORDER BY display_order, CASE WHEN gender_uid = ? THEN 0 WHEN gender_uid = ? THEN 1 WHEN gender_uid = ? THEN 2 WHEN gender_uid = ? THEN 3 ELSE 4 END"
                    bind.add("all")
                    bind.add("female")
                    bind.add("male")
                    bind.add("girl")
                }
            }
        }
        if (sort != null) {
            // sorts by ordinal: 0 orders by display order, 5 by name
            when (sort.name.ordinal) {
                0 -> {
                    val sortDirection = sort.direction.value
                    // Continues any ordering already built with a comma, so with the home-top
                    // filter the clause reads ORDER BY display_order, CASE ... END,
                    // pc.display_order d, pc.name_nocase d, pc.uid, where d is the direction
                    // value; pc.uid settles remaining ties.
                    orderBy += orderBy.length.let { if (it == 0) " ORDER BY" else "," } + " pc.display_order " + sortDirection + ", pc.name_nocase " + sortDirection + ", pc.uid"
                }
                5 -> {
                    orderBy += orderBy.length.let { if (it == 0) " ORDER BY" else "," } + " pc.name_nocase " + sort.direction.value + ", pc.display_order, pc.uid"
                }
                else -> {
                    Logger.e(productCategoryKey, sort.name.toString() + " is not supported")
                }
            }
        }
        val query = "SELECT DISTINCT pc.uid FROM product_category AS pc${join}${where}${orderBy}"
        return db.rawQuery(query, bind)
    }

    fun findByUnifiedId(unifiedID: String): ProductCategory? {
        val context = context
        val db = context?.regionDB
        if (db == null) return null
        val query = "SELECT uid FROM product_category WHERE unified_id = ?"
        // queryString yields the uid of a row whose unified_id matches, and findByUid turns that
        // uid into a category object.
        val uid = db.queryString(query, unifiedID)
        return findByUid(this, uid)
    }

    companion object
}
