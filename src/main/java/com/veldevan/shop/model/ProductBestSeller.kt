/*
 * Maps one row of main.product_best_seller, keyed by uid, onto a region-scoped DataObject kept in
 * the local database, and builds the ranked uid query used to list best sellers. hydrate copies
 * the row's columns into the fields, saveOrDelete writes them all back with REPLACE or removes the
 * row, and queryResultSet selects uids for one category ordered by rank. The category column holds
 * the enum constant name, both when it is written and when it is matched on read or in the query
 * filter.
 */
package com.veldevan.shop.model

import com.veldevan.kernel.SqliteDB
import com.veldevan.kernel.SqliteResultSet
import java.util.Date
import java.util.concurrent.Semaphore

class ProductBestSeller(modelContext: ModelContext?, uid: String, source: DataObjectSource?) : DataObject(modelContext, uid, source) {
    private val mutex = Semaphore(1)

    private var productStyleColorUid: String? = null
    private var productStyleName: String? = null
    private var category: ProductBestSellerCategory? = null
    private var rank: Int? = null
    private var isHot: Boolean? = null
    private var queryStartTime: Date? = null
    private var queryEndTime: Date? = null

    override val scope: DataObjectScope get() {
        return DataObjectScope.Region
    }

    override val sources: List<DataObjectSource> get() {
        return mutableListOf(DataObjectSource.Local)
    }

    override fun deleteAll() {
        val db = context?.getDatabaseFor(this)
        db?.execute("DELETE FROM main.product_best_seller WHERE 1")
    }

    override fun exists(db: SqliteDB, uid: String): Boolean {
        val uid2 = db.queryString("SELECT uid FROM main.${tableName} WHERE uid = ?", uid)
        return uid2 != null
    }

    override fun hydrate(): Boolean {
        val db = context?.getDatabaseFor(this)
        if (db == null) return false

        val rs = db.rawQuery(
            "SELECT product_style_color_uid, product_style_name, product_category, rank, is_hot, query_start_time, query_end_time FROM main.${tableName} WHERE uid = ?",
            uid
        )

        // When no row has this uid the fields keep their current values and hydrate still returns
        // true; false only means no database was available.
        if (rs.next()) {
            productStyleColorUid = rs.getString(0)
            productStyleName = rs.getString(1)
            val categoryRaw = rs.getString(2)
            // A stored value that matches no enum name, or a null one, leaves category null.
            category = ProductBestSellerCategory.values().find { it.name == categoryRaw }
            rank = rs.getInt(3)
            isHot = rs.getBoolean(4)
            queryStartTime = rs.getDate(5)
            queryEndTime = rs.getDate(6)
        }
        rs.close()
        return true
    }

    override fun saveOrDelete(mustDelete: Boolean) {
        ensureHydrated()
        val db = context?.getDatabase(DataObjectSource.Local, DataObjectScope.Region)
        db ?: return

        if (mustDelete) {
            db.execute("DELETE FROM main.${tableName} WHERE uid = ?", uid)
            return
        }

        // REPLACE rewrites the whole row, so every column is bound from the current fields and a
        // null field clears the stored value; the bind order below must follow this column list
        // exactly.
        val query = " REPLACE INTO main.${tableName} (uid, product_style_color_uid, product_style_name, product_category, rank, is_hot,query_start_time,query_end_time) VALUES (?, ?, ?, ?, ?, ?, ?, ?)"
        val bind = listOf<Any?>().toMutableList()

        bind.addToList(uid)
        bind.addToList(productStyleColorUid)
        bind.addToList(productStyleName)
        bind.addToList(category?.name)
        bind.addToList(rank)
        bind.addToList(isHot)
        bind.addToList(queryStartTime)
        bind.addToList(queryEndTime)

        db.execute(query, bind)
    }

    override val tableName: String
        get() {
            return "product_best_seller"
        }

    override fun create2(context: ModelContext?, uid: String, source: DataObjectSource?): DataObject {
        return ProductBestSeller(context, uid, source)
    }

    override fun queryResultSet(filter: DataObjectFilter?, sort: DataObjectSort?): SqliteResultSet {
        val db = context?.getDatabaseFor(this)
        if (db == null) return SqliteResultSet()

        val bind = mutableListOf<Any>()

        val prefix = "SELECT DISTINCT pbs.uid FROM main.${tableName} AS pbs"

        var where = ""
        var order = ""

        var conjunction = " WHERE"

        // A missing filter or category falls back to All, so the WHERE clause always carries the
        // category condition and the first bound value is a constant name such as All.
        val category = filter?.bestSellerCategory ?: ProductBestSellerCategory.All

        where += "$conjunction pbs.product_category = ?"
        conjunction = " AND"
        bind.addToList(category.name)

        order += " ORDER BY pbs.rank ASC"

        // With a ranking source, rank is capped at its getLimit value; All also adds a LIMIT bound
        // to the same number, so with a configured limit of 20 the binds are [category name, 20,
        // 20].
        filter?.let { filter ->
            filter.bestSellerSource?.let { source ->

                where += "$conjunction pbs.rank <= ?"
                bind.addToList(source.getLimit())

                if (source == ProductBestSellerRankingSource.Top3) {
                    order += " LIMIT 5"
                } else if (source == ProductBestSellerRankingSource.All) {
                    order += " LIMIT ?"
                    bind.addToList(source.getLimit())
                }
            }
        }

        // Example with no filter: SELECT DISTINCT pbs.uid FROM main.product_best_seller AS pbs
        // WHERE pbs.product_category = ? ORDER BY pbs.rank ASC, bound to All.
        val query = "${prefix}${where}${order}"
        return db.rawQuery(query, bind)
    }
}
