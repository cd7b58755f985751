/*
 * Keeps rows in the product_review_submission_history table that link a history uid to a product
 * uid, color name, size name, SKU uid and submission date. hydrate loads those fields for the
 * object's uid, and saveOrDelete either writes them back with REPLACE or removes the row.
 * queryResultSet turns a filter and a sort into a query that returns matching uids. ensureSchema
 * creates the table and its unique product index, and renames the PreviousColumnName columns when
 * a table still carries them.
 */
package com.veldevan.shop.model

import com.veldevan.kernel.SqliteDB
import com.veldevan.kernel.SqliteResultSet
import java.util.Date

class ProductReviewSubmissionHistory : DataObject {
    private var productUid: String? = null
    private var productColorName : String? = null
    private var productSizeName : String? = null
    private var skuUid: String? = null
    /**
     * Submission time, and the only column queryResultSet can sort by.
     */
    private var dateSubmitted: Date? = null

    override val tableName: String
        get() = "product_review_submission_history"

    constructor(contextBearer: DataObject?) : super(contextBearer)
    constructor(modelContext: ModelContext?, uid: String, source: DataObjectSource?) : super(
        modelContext,
        uid,
        source
    )

    /**
     * Each constant is put into SQL text through string templates, so whatever text a constant
     * renders as is the column identifier the database sees.
     */
    enum class ColumnName(private val rawValue: String) {
        Uid("uid"),
        ProductUid("product_uid"),
        ProductColorName("product_color_name"),
        ProductSizeName("product_size_name"),
        SkuUid("sku_uid"),
        DateSubmitted("date_submitted");

        companion object
    }

    /**
     * ensureSchema looks for these column names as rename sources when the matching ColumnName
     * color or size column is absent.
     */
    enum class PreviousColumnName(private val rawValue: String) {
        ProductColorUid("product_color_uid"),
        ProductSizeUid("product_size_uid");

        companion object
    }

    override val scope: DataObjectScope
        get() = DataObjectScope.Region

    override val sources: List<DataObjectSource>
        get() = listOf(DataObjectSource.Local)

    override fun deleteAll() {
        // WHERE 1 is always true, so every row in the table is removed.
        context?.getDatabaseFor(this)?.execute("DELETE FROM main.${tableName} WHERE 1")
    }

    /**
     * Returns false only when no database is available; when no row matches, it still returns true
     * and the fields keep their current values.
     */
    override fun hydrate(): Boolean {
        val db = context?.getDatabaseFor(this) ?: return false

        val resultSet = db.rawQuery(
            "SELECT ${ColumnName.ProductUid}, ${ColumnName.ProductColorName}, ${ColumnName.ProductSizeName}, ${ColumnName.SkuUid}, ${ColumnName.DateSubmitted} FROM main.$tableName WHERE ${ColumnName.Uid} = ?",
            uid,
        )

        // uid is the primary key, so at most one row comes back, and the column indexes follow the
        // SELECT list order.
        if (resultSet.next()) {
            productUid = resultSet.getString(0)
            productColorName = resultSet.getString(1)
            productSizeName = resultSet.getString(2)
            skuUid = resultSet.getString(3)
            dateSubmitted = resultSet.getDate(4)
        }
        resultSet.close()

        return true
    }

    override fun saveOrDelete(delete: Boolean) {
        val uidColumn = ColumnName.Uid
        val db = context?.getDatabaseFor(this) ?: return

        if (delete) {

            db.execute(
                """
                DELETE FROM main.${tableName} WHERE $uidColumn = ?
                """.trimIndent(),
                uid,
            )
        } else {
            // Every column is rewritten from the fields by the REPLACE below, so hydration runs
            // first to keep stored values from being written back as null.
            ensureHydrated()

            // SQLite REPLACE deletes any row that clashes on the uid primary key or on the unique
            // product index before inserting. Saving a history for a product that already has one
            // under another uid therefore drops that other row.
            db.execute(
                """
                REPLACE INTO main.${tableName} (
                    $uidColumn,
                    ${ColumnName.ProductUid},
                    ${ColumnName.ProductColorName},
                    ${ColumnName.ProductSizeName},
                    ${ColumnName.SkuUid},
                    ${ColumnName.DateSubmitted}
                ) VALUES (?, ?, ?, ?, ?, ?)
                """,
                uid,
                productUid,
                productColorName,
                productSizeName,
                skuUid,
                dateSubmitted,
            )
        }
    }

    override fun create2(context: ModelContext?, uid: String, source: DataObjectSource?) =
        ProductReviewSubmissionHistory(context, uid, source)

    override fun queryResultSet(
        filter: DataObjectFilter?,
        sort: DataObjectSort?,
    ): SqliteResultSet {
        // With no database the caller gets an empty result set rather than null.
        val db = context?.getDatabaseFor(this) ?: return SqliteResultSet()
        val args = mutableListOf<Any?>()
        var sql = """SELECT DISTINCT prsh.uid FROM main.${tableName} AS prsh"""

        // Each filter value adds one condition: the first opens with WHERE and later ones join
        // with AND, and args grows in the same order as the placeholders.
        val where = StringBuilder()
        val order = StringBuilder()

        // Example: regionCode "p1" and mediaUrl "s9" give WHERE on ColumnName.ProductUid AND on
        // ColumnName.SkuUid, with args ["p1", "s9"].
        filter?.also { filter ->

            filter.regionCode?.also { regionCode ->
                where.append(if (where.length == 0) " WHERE" else " AND")
                where.append(" prsh.${ColumnName.ProductUid} = ?")
                addToList(args, regionCode)
            }

            filter.handleContains?.also { handleContains ->
                where.append(if (where.length == 0) " WHERE" else " AND")
                where.append(" prsh.${ColumnName.ProductColorName} = ?")
                addToList(args, handleContains)
            }

            filter.locale?.also { locale ->
                where.append(if (where.length == 0) " WHERE" else " AND")
                where.append(" prsh.${ColumnName.ProductSizeName} = ?")
                addToList(args, locale)
            }

            filter.mediaUrl?.also { mediaUrl ->
                where.append(if (where.length != 0) " AND" else " WHERE")
                where.append(" prsh.${ColumnName.SkuUid} = ?")
                addToList(args, mediaUrl)
            }
        }

        sort?.also { sort ->
            val direction = sort.direction.value
            // only the first two sort names are supported, both order by submission date
            when (sort.name.ordinal) {
                // An ordinal outside 0 and 1 appends nothing, so the query then runs without ORDER
                // BY.
                0, 1 -> {
                    order.append(if (order.length == 0) " ORDER BY" else ",")
                    order.append(" prsh.${ColumnName.DateSubmitted} $direction")
                }
                else -> "$sort is not supported"
            }
        }

        // With no filter and no sort, the query returns every uid in the table.
        sql += "$where$order"

        return db.rawQuery(sql, args)
    }

    fun ensureSchema(db: SqliteDB) {
        val productUid = ColumnName.ProductUid
        val productSizeName = ColumnName.ProductSizeName
        val productColorName = ColumnName.ProductColorName

        // A fresh table gets the current column names, so the rename checks below find those
        // columns and do nothing.
        if (!db.tableExists(tableName)) {
            val sql =
                "CREATE TABLE $tableName (${ColumnName.Uid} TEXT PRIMARY KEY, $productUid TEXT NOT NULL, $productColorName TEXT, $productSizeName TEXT, ${ColumnName.SkuUid} TEXT, ${ColumnName.DateSubmitted} DATETIME DEFAULT NULL)"
            db.execute(sql)
            // Together with REPLACE in saveOrDelete, this unique index leaves each product with
            // only its most recently saved row.
            db.execute("CREATE UNIQUE INDEX ${tableName}_product_uid ON ${tableName}( $productUid );")
        }

        // A table that still has the PreviousColumnName color column is migrated in place by
        // renaming it, and the size column is handled the same way below.
        if (!db.hasColumn(productColorName.toString(), tableName)) {
            val sql =
                """
                ALTER TABLE ${tableName} RENAME COLUMN ${PreviousColumnName.ProductColorUid} TO $productColorName
                """.trimIndent()
            db.execute(sql)
        }

        if (!db.hasColumn(productSizeName.toString(), tableName)) {
            val sql =
                """
                ALTER TABLE ${tableName} RENAME COLUMN ${PreviousColumnName.ProductSizeUid} TO $productSizeName
                """.trimIndent()
            db.execute(sql)
        }
    }
}
