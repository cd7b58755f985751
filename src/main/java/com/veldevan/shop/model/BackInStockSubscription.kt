/*
 * Records a back-in-stock subscription for a product and SKU, with subscription and timestamp
 * dates and a synced flag. The data sits in a region-scoped Local table keyed by uid. hydrate
 * loads one row into the fields, and saveOrDelete removes the row or rewrites all its columns with
 * REPLACE. queryResultSet returns uids filtered by product, SKU or synced state, always ordered by
 * uid.
 */
package com.veldevan.shop.model

import com.veldevan.kernel.SqliteDB
import com.veldevan.kernel.SqliteResultSet
import java.util.Date
import java.util.concurrent.Semaphore

class BackInStockSubscription : DataObject {
    private var productUid: String? = null

    private var skuUid: String? = null

    private var subscriptionDate: Date? = null

    private var timestamp: Date? = null

    /**
     * Defaults to false and keeps that value when hydrate finds no row.
     */
    private var synced: Boolean = false

    private val saving = Semaphore(1)

    override val tableName: String
        get() = "back_in_stock_subscription"

    override val scope: DataObjectScope
        get() = DataObjectScope.Region

    override val sources: List<DataObjectSource>
        get() = listOf(DataObjectSource.Local)

    override fun deleteAll() {
        context?.getDatabaseFor(this)?.execute("DELETE FROM main.${tableName} WHERE 1")
    }

    override fun exists(db: SqliteDB, uid: String): Boolean {
        return db.queryString(
            "SELECT uid FROM main.${tableName} WHERE uid = ?",
            uid,
        ) != null
    }

    override fun hydrate(): Boolean {
        // Returns false only without a database; an unknown uid still reports success.
        val db = context?.getDatabaseFor(this) ?: return false

        val resultSet = db.rawQuery(
            "SELECT product_uid, sku_uid, subscription_date, timestamp, synced" +
                    " FROM main.${tableName} WHERE uid = ?",
            uid,
        )

        if (resultSet.next()) {
            productUid = resultSet.getString(0) // product_uid
            skuUid = resultSet.getString(1) // sku_uid
            subscriptionDate = resultSet.getDate(2) // subscription_date
            timestamp = resultSet.getDate(3) // timestamp
            synced = resultSet.getBoolean(4) // synced
        }

        resultSet.close()

        return true
    }

    override fun saveOrDelete(delete: Boolean) {
        // Ensures unloaded fields do not overwrite stored columns with defaults when REPLACE
        // writes the full row.
        ensureHydrated()

        val db = context?.getDatabaseFor(this) ?: return

        if (delete) {
            db.execute("DELETE FROM main.${tableName} WHERE uid = ?", uid)
        } else {
            // Parameter order follows the column list: uid, product_uid, sku_uid,
            // subscription_date, timestamp, synced.
            db.execute(
                "REPLACE INTO main.${tableName}(uid," +
                        " product_uid, sku_uid, subscription_date, timestamp, synced)" +
                        " VALUES (?, ?, ?, ?, ?, ?)",
                uid, productUid, skuUid, subscriptionDate, timestamp, synced,
            )
        }
    }

    override fun create(
        context: ModelContext?,
        uid: String,
        source: DataObjectSource?
    ): DataObject {
        return BackInStockSubscription(context, uid, source)
    }

    override fun queryResultSet(filter: DataObjectFilter?, sort: DataObjectSort?): SqliteResultSet {
        val db = context?.getDatabaseFor(this) ?: return SqliteResultSet()

        val whereAndParam = mutableListOf<Any?>()

        var sql = "SELECT DISTINCT biss.uid FROM main.${tableName} AS biss"
        val whereSql = StringBuilder("")
        val sortSql = StringBuilder("")

        // regionCode is compared with product_uid, mediaUrl with sku_uid and isGiftCard with
        // synced; each present value adds an AND term and one parameter in that same order.
        filter?.regionCode?.let { productUid ->
            whereSql.append(if (whereSql.isEmpty()) " WHERE" else " AND")
            whereSql.append(" biss.product_uid = ?")
            whereAndParam.addItem(productUid)
        }

        filter?.mediaUrl?.let { skuUid ->
            whereSql.append(if (whereSql.isEmpty()) " WHERE" else " AND")
            whereSql.append(" biss.sku_uid = ?")
            whereAndParam.addItem(skuUid)
        }

        filter?.isGiftCard?.let { synced ->
            whereSql.append(if (whereSql.isEmpty()) " WHERE" else " AND")
            whereSql.append(" biss.synced = ?")
            whereAndParam.addItem(synced)
        }

        // sortSql is always empty at this point, so the query always ends in " ORDER BY biss.uid"
        // and the sort argument has no effect.
        sortSql.append(if (sortSql.isEmpty()) " ORDER BY" else ",")
        sortSql.append(" biss.uid")

        // With no filter values set, every subscription uid is returned in uid order.
        return db.rawQuery("$sql$whereSql$sortSql", whereAndParam)
    }

    constructor(modelContext: ModelContext?, uid: String, source: DataObjectSource?) : super(modelContext, uid, source)

    constructor(contextBearer: DataObject?) : super(contextBearer)
}
