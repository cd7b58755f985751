/*
 * Represents one row of product_style_color, which links a color code and a model description to a
 * style uid. queryResultSet builds one SELECT per source, each tagged with a source placeholder.
 * It unions them and wraps the union in an outer SELECT DISTINCT uid, so a uid present in both
 * Static and Local comes back once. hydrate loads the three fields, getModelDescription reads one
 * after ensureHydrated, and saveOrDelete writes them to the local regional database.
 */
package com.veldevan.shop.model

import com.veldevan.kernel.SqliteDB
import com.veldevan.kernel.SqliteResultSet
import com.veldevan.shop.util.joinToString
import java.util.concurrent.Semaphore

class ProductStyleColor : DataObject {
    private var productStyleUid: String? = null
    private var colorCode: String? = null
    private var modelDescription: String? = null

    private val semaphore = Semaphore(1)

    override fun exists(db: SqliteDB, uid: String): Boolean {
        return db.queryString("SELECT uid FROM main.$tableName WHERE uid = ?", uid) != null
    }

    override fun create(
        context: ModelContext?,
        uid: String,
        source: DataObjectSource?,
    ): DataObject {
        return ProductStyleColor(context, uid, source)
    }

    override val tableName: String
        get() = "product_style_color"

    override val scope: DataObjectScope get() {
        return DataObjectScope.Region
    }

    override val sources: List<DataObjectSource>
        get() = listOf(DataObjectSource.Static, DataObjectSource.Local)

    constructor(contextBearer: DataObject?) : super(contextBearer)

    constructor(modelContext: ModelContext?, uid: String, source: DataObjectSource?) : super(
        modelContext,
        uid,
        source,
    )

    override fun queryResultSet(
        filter: DataObjectFilter?,
        sort: DataObjectSort?,
    ): SqliteResultSet {
        val scope = DataObjectScope.Region
        // Static comes first and is queried as main; Local is attached under its alias.
        val source = sources.firstOrNull()
        val db = context?.getDatabase(source, scope)
        if (source != null && db != null) {
            val args = mutableListOf<Any?>()
            val sortDir: String
            var orderBy = ""
            var cols2 = ""
            if (sort != null) {
                sortDir = sort.direction.value
                when (sort.name) {
                    // A CreatedAt sort orders the outer query by uid in the given direction.
                    DataObjectSort.SortName.CreatedAt -> {
                        orderBy += " ORDER BY uid $sortDir"
                        cols2 = ", psc.uid AS uid"
                    }
                    // unsupported sort: the message is built but not logged
                    else -> "$sort is not supported"
                }
            } else {
                sortDir = ""
            }
            val queries = mutableListOf<String>()
            sources.forEach { src ->
                val schema: String
                if (source == src) {
                    schema = "main"
                } else {
                    val attachDB = context?.getDatabase(src, scope)
                    if (attachDB == null || !db.attach(attachDB)) {
                        return@forEach
                    }
                    schema = attachDB.alias
                }
                // The ? is bound to the source's value, which is added before the filter arguments
                // so placeholder order holds. Because _source differs per branch, UNION alone
                // would keep a uid from both sources, and the outer DISTINCT collapses them.
                val q = "SELECT DISTINCT psc.uid, ? AS _source$cols2 FROM $schema.$tableName AS psc"
                args.addToList(src.value)

                var joins = ""
                var cond = ""
                // pageSize carries the style uid to match. With both sources and pageSize ST1,
                // args becomes [Static value, ST1, Local value, ST1].
                val styleUid = filter?.pageSize
                if (styleUid != null) {
                    cond += (if (cond.isNotEmpty()) " AND" else " WHERE") + " psc.product_style_uid = ?"
                    args.add(styleUid)
                }
                // imageKey adds the product_sku join only when set and matches product_color_uid;
                // without it no SKU is required.
                val colorCode = filter?.imageKey
                if (colorCode != null) {
                    joins += " JOIN $schema.product_sku ps ON ps.product_style_color_uid = psc.uid"
                    cond += (if (cond.isNotEmpty()) " AND" else " WHERE") + " ps.product_color_uid = ?"
                    args.add(colorCode)
                }
                queries += q + joins + cond
            }
            // Only uid leaves the outer query, so callers never see the _source tag.
            val sql = "SELECT DISTINCT uid FROM (" + queries.joinToString(" UNION ") + ")" + orderBy
            return db.query(sql, args)
        }
        return SqliteResultSet()
    }

    override fun hydrate(): Boolean {
        val db = context?.getDatabaseFor(this) ?: return false

        val rs = db.query(
            "SELECT product_style_uid, color_code, model_description FROM main." + tableName + " WHERE uid = ?",
            uid,
        )

        // With no matching row the fields keep their values and true is still returned.
        if (rs.next()) {
            productStyleUid = rs.getString(0)
            colorCode = rs.getString(1)
            modelDescription = rs.getString(2)
        }
        rs.close()
        return true
    }

    fun createTable(db: SqliteDB) {
        // Both foreign keys are declared NOT NULL, and SQLite enforces REFERENCES only when the
        // connection enables foreign key checks.
        db.execute("""
        CREATE TABLE IF NOT EXISTS $tableName (
            uid TEXT PRIMARY KEY NOT NULL,
            product_style_uid TEXT NOT NULL REFERENCES product_style(uid),
            color_code TEXT NOT NULL REFERENCES product_color(color_code),
            model_description TEXT
        )
        """)
    }

    override fun saveOrDelete(delete: Boolean) {
        ensureHydrated()
        // Only the Local database is written; a missing context or database makes this call a
        // no-op.
        val db = context?.getDatabase(DataObjectSource.Local, DataObjectScope.Region) ?: return

        if (delete) {
            db.execute("DELETE FROM main.$tableName WHERE uid = ?", this.uid)
        } else {
            // REPLACE overwrites the full row for uid, so all three fields are written from memory
            // in column order.
            var sql = "REPLACE INTO main.$tableName (uid, product_style_uid, color_code, model_description) VALUES (" +
                "?" +
                ", ?" +
                ", ?" +
                ", ?" +
                ")"
            val col = mutableListOf<Any?>()
            col.addToList(uid)
            col.addToList(productStyleUid)
            col.addToList(colorCode)
            col.addToList(modelDescription)
            db.execute(sql, col)
        }
    }

    fun getModelDescription(): String? {
        ensureHydrated()
        return modelDescription
    }
}
