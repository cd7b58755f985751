/*
 * Maps rows of a link table between product styles and WWMT products onto data objects whose UID
 * is the two keys joined by ":::". exists, hydrate and delete each re-split the UID, accept it
 * only when it has exactly two parts, and log otherwise. queryResultSet unions one SELECT DISTINCT
 * per available source, attaching non-preferred databases to the preferred one, and queryList
 * wraps each row in an object from getOrCreate. Writes go to the local region database and use the
 * keys that queryList set or that are parsed from the UID.
 */
package com.veldevan.shop.model

import com.veldevan.kernel.Logger
import com.veldevan.kernel.SqliteDB
import com.veldevan.kernel.SqliteResultSet
import com.veldevan.kernel.StringUtil

class ProductStyleProductWWMTLink : DataObject {
    /**
     * Set only by queryList. hydrate parses the UID into locals instead, so saveOrDelete falls
     * back to the UID tokens while these fields are null.
     */
    private var productStyleUid: String? = null
    private var productWWMTUid: String? = null
    /**
     * Loaded by hydrate and bound by saveOrDelete; because the column is NOT NULL, a null value
     * here makes the database reject the save.
     */
    private var displayOrder: Int? = null

    /**
     * display_order is required, and the pair of UIDs forms the primary key.
     */
    fun createTable(db: SqliteDB) {
        db.execute(
            "CREATE TABLE IF NOT EXISTS product_style_product_wwmt_link (" +
                    "product_style_uid TEXT NOT NULL REFERENCES product_style(uid)," +
                    "product_wwmt_uid TEXT NOT NULL REFERENCES product_wwmt(uid)," +
                    "display_order INTEGER NOT NULL," +
                    "PRIMARY KEY (product_style_uid, product_wwmt_uid))"
        )

    }

    override val scope: DataObjectScope get() {
        return DataObjectScope.Region
    }

    /**
     * The first entry becomes the preferred database in queryResultSet.
     */
    override val sources :MutableList<DataObjectSource> get() {
        return arrayListOf(DataObjectSource.Static, DataObjectSource.Local)
    }

    constructor(
        context: ModelContext?,
        uid: String,
        preferredSource: DataObjectSource?
    ) : super(context, uid, preferredSource)

    constructor(contextBearer: DataObject?) : super(contextBearer)

    override fun create2(
        context: ModelContext?,
        uid: String,
        preferredSource: DataObjectSource?
    ): DataObject {
        return ProductStyleProductWWMTLink(context, uid, preferredSource)
    }

    override fun exists(db: SqliteDB, uid: String): Boolean {
        val uids = uid.split(":::")

        // first and last are taken only when the split yields exactly two parts, so "s1:::w9"
        // gives s1 and w9; empty parts such as ":::w9" still pass.
        val productStyleUid = if (uids.count() == 2) uids.first() else null
        val productWWMTUid = if (uids.count() == 2) uids.last() else null

        if (uids.count() == 2 && productStyleUid != null && productWWMTUid != null) {

            val selectClause = "SELECT 1"

            val fromClause = " FROM main.${tableName}"
            val whereClause = " WHERE product_style_uid = ? AND product_wwmt_uid = ?"
            val sql = selectClause + fromClause + whereClause

            return db.queryString(sql, productStyleUid, productWWMTUid) != null
        }
        // Every UID that fails the check is logged here, including an empty one.
        Logger.e(this, "Unexpected UID: ${uid}")
        return false
    }

    override fun hydrate(): Boolean {
        val sqliteDb = context?.getDatabaseFor(this) ?: return false

        val uids = uid.split(":::")

        val productStyleUid = if (uids.count() == 2) uids.first() else null
        val productWWMTUid = if (uids.count() == 2) uids.last() else null

        if (uids.count() == 2 && productStyleUid != null && productWWMTUid != null) {

            val selectClause = "SELECT display_order"

            val fromClause = " FROM main.${tableName}"
            val whereClause = " WHERE product_style_uid = ? AND product_wwmt_uid = ?"
            val sql = selectClause + fromClause + whereClause

            val resultSet = sqliteDb.query(
                sql,
                productStyleUid, productWWMTUid
            )
            // If no row matches, displayOrder keeps its prior value and true is still returned.
            if (resultSet.next()) {
                displayOrder = resultSet.getInt(0)
            }
            resultSet.close()
            return true
        } else {
            Logger.e(this, "Unexpected UID: ${uid}")
            return false
        }
    }

    override fun saveOrDelete(isDelete: Boolean) {
        ensureHydrated()
        // Without a context the call returns silently; otherwise the local region database is
        // written.
        val writableDb =
            context?.getDatabase(DataObjectSource.Local, DataObjectScope.Region) ?: return
        if (isDelete) {
            val uids = uid.split(":::")

            val productStyleUid = if (uids.count() == 2) uids.first() else null
            val productWWMTUid = if (uids.count() == 2) uids.last() else null

            if (uids.count() == 2 && productStyleUid != null && productWWMTUid != null) {
                val deleteClause = "DELETE"

                val fromClause = " FROM main.${tableName}"
                val whereClause = " WHERE product_style_uid = ? AND product_wwmt_uid = ?"
                val sql = deleteClause + fromClause + whereClause

                writableDb.execute(
                    sql,
                    productStyleUid, productWWMTUid
                )
            } else {
                Logger.e(this, "Unexpected UID: ${uid}")
            }
        } else {
            val insertClause = "REPLACE"

            val intoClause = " INTO main.${tableName}"
            val columnListClause =
                " (product_style_uid, product_wwmt_uid, display_order)"
            val valuesClause = " VALUES (?, ?, ?)"
            val sql = insertClause + intoClause + columnListClause + valuesClause

            val uids = uid.split(":::")
            val parameters = mutableListOf<Any?>()
            // Fields set by queryList take priority; otherwise the UID parts are used. A UID
            // without exactly two parts binds null, which the NOT NULL columns reject.
            parameters.add(productStyleUid ?: if (uids.count() == 2) uids.first() else null)
            parameters.add(productWWMTUid ?: if (uids.count() == 2) uids.last() else null)
            parameters.add(displayOrder)
            writableDb.execute(sql, parameters)
        }
    }

    override val tableName: String get() {
        return "product_style_product_wwmt_link"
    }

    override fun <T : DataObject> queryList(
        filter: DataObjectFilter?,
        sort: DataObjectSort?
    ): ArrayList<T> {
        val resultSet = queryResultSet(filter, sort)
        val items = arrayListOf<T>()
        while (resultSet.next()) {
            // Rows with a null key are skipped.
            val productStyleUid = resultSet.getString(0)
            val productWWMTUid = resultSet.getString(1)
            if (productStyleUid != null && productWWMTUid != null) {
                val link = getOrCreate(
                    this,
                    "${productStyleUid}:::${productWWMTUid}", null
                ) as ProductStyleProductWWMTLink
                // display_order is not selected here, so only the keys are set; hydrate loads the
                // order.
                link.productStyleUid = productStyleUid
                link.productWWMTUid = productWWMTUid
                @Suppress("UNCHECKED_CAST")
                items.add(link as T)
            }
        }
        resultSet.close()
        return items
    }

    override fun queryResultSet(filter: DataObjectFilter?, sort: DataObjectSort?): SqliteResultSet {
        val scope = scope

        val context = context
        val sources = sources
        val preferredSource = sources.first()
        // A missing context or preferred database yields an empty result set.
        val preferredDb =
            context?.getDatabase(preferredSource, scope) ?: return SqliteResultSet()

        val parameters = mutableListOf<Any?>()
        // SORT
        if (sort != null) {
            // A non-default sort name is only logged, and no ORDER BY is ever added, so the rows
            // come back in whatever order SQLite returns them.
            if (sort.name != DataObjectSort.SortName.Default) {
                Logger.e(this, "${sort.toString()} is not supported")
            }
        }

        val subQueries = arrayListOf<String>()
        for (source in sources) {
            // Non-preferred sources are read through their attach alias and skipped when missing
            // or not attachable.
            val databaseName = if (preferredSource != source) {
                context
                    ?.getDatabase(source, scope)
                    ?.takeIf { db -> preferredDb.attach(db) }
                    ?.alias ?: continue
            } else {
                "main"
            }

            val selectClause =
                "SELECT DISTINCT pspwl.product_style_uid, pspwl.product_wwmt_uid"

            val fromClause =
                " FROM $databaseName.product_style_product_wwmt_link AS pspwl"
            // The first condition opens with WHERE and later ones with AND. Parameters are
            // appended in placeholder order within each branch, and again for every branch.
            var whereClause = ""
            if (filter?.pageSize != null) {
                val operator =
                    if (whereClause.isNotEmpty()) " AND" else " WHERE"
                whereClause += "$operator pspwl.product_style_uid = ?"
                parameters.add(filter.pageSize)
            }
            if (filter?.title != null) {
                val operator =
                    if (whereClause.isNotEmpty()) " AND" else " WHERE"
                whereClause += "$operator pspwl.product_wwmt_uid = ?"
                parameters.add(filter.title)
            }
            var joinClause = ""
            // The joins keep only links whose style has a product_sku row with the product_uid
            // bound from the filter. A style with several such SKUs produces repeated rows, which
            // DISTINCT collapses.
            if (filter?.regionCode != null) {

                joinClause += " JOIN $databaseName.product_style ps" +
                        " ON ps.uid = pspwl.product_style_uid"

                joinClause += " JOIN $databaseName.product_sku AS psku" +
                        " ON ps.uid = psku.product_style_uid"

                val operator = if (whereClause.isNotEmpty()) " AND" else " WHERE"
                whereClause += "$operator psku.product_uid = ?"

                parameters.add(filter.regionCode)
            }

            subQueries.add("$selectClause$fromClause$joinClause$whereClause")
        }

        val subQuerySQL =
            "${StringUtil.join(subQueries, " UNION ")}${""}"
        // UNION also merges key pairs that appear in more than one source.
        return preferredDb.query(subQuerySQL, parameters)
    }

}
