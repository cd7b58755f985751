/*
 * Maps rows of the product_wwmt table to objects whose getters load fields on demand through
 * ensureHydrated, which hydrate fills from one query. saveOrDelete writes the row to, or removes
 * it from, the local region database. queryResultSet builds one SELECT per source, attaching the
 * non-main database and joining through the style and SKU tables. It then unions the parts and can
 * order them by the attribute-rank CASE from AttributeType.buildOrderBy and then by title.
 */
package com.veldevan.shop.model

import com.veldevan.kernel.Logger
import com.veldevan.kernel.SqliteDB
import com.veldevan.kernel.SqliteResultSet
import com.veldevan.kernel.StringUtil
import java.util.Locale

class ProductWWMT : DataObject {
    private var name: String? = null
    private var type: String? = null
        set(value) {
            field = value
        }
    /**
     * Converts the stored type string to an enum by exact, case-sensitive match. For example,
     * "fabric" gives Fabric, while "Fabric", an unknown string or null gives null.
     */
    val attributeType: AttributeType?
        get() {
            ensureHydrated()
            val type = this.type
            return if (type == null) {
                null
            } else if (type == AttributeType.Feature.value) {
                AttributeType.Feature
            } else if (type == AttributeType.Fit.value) {
                AttributeType.Fit
            } else if (type == AttributeType.Fabric.value) {
                AttributeType.Fabric
            } else if (type == AttributeType.DesignedFor.value) {
                AttributeType.DesignedFor
            } else {
                null
            }
        }

    var title: String? = null
        private set
        get() {
            ensureHydrated()
            return field
        }

    private var description: String? = null
        set(value) {
            field = value
        }

    var iconImageUrl: String? = null
        private set
        get() {
            ensureHydrated()
            return field
        }

    override fun create2(
        modelContext: ModelContext?,
        uid: String,
        source: DataObjectSource?
    ): DataObject? {
        return ProductWWMT(modelContext, uid, source)
    }

    constructor(contextBearer: DataObject? = null) : super(contextBearer)

    constructor(modelContext: ModelContext?, uid: String, source: DataObjectSource?) : super(modelContext, uid, source) {
    }

    override val scope: DataObjectScope get() {
        return DataObjectScope.Region
    }

    override val sources: List<DataObjectSource> get() {
        return listOf(DataObjectSource.Static, DataObjectSource.Local)
    }

    override val tableName: String
        get() = "product_wwmt"

    override fun exists(db: SqliteDB, uid: String): Boolean {
        val sql = "SELECT uid FROM main.product_wwmt WHERE uid = ?"
        return db.queryString(sql, uid) != null
    }

    /**
     * Columns are read by position, so indexes 0 to 4 must follow the SELECT order and the aliases
     * play no part. With no matching row the fields keep their values and true is still returned;
     * false comes only when no database is available.
     */
    override fun hydrate(): Boolean {
        val db = context?.getDatabaseFor(this) ?: return false
        val sql = "SELECT name, type, title, description as wwmtDescription, icon_image_url as iconImage FROM " +
            "product_wwmt" +
            " WHERE uid = ?"
        val rs: SqliteResultSet = db.query(sql, uid)
        if (rs.next()) {
            name = rs.getString(0)
            type = rs.getString(1)
            title = rs.getString(2)
            description = rs.getString(3)
            iconImageUrl = rs.getString(4)
        }
        rs.close()
        return true
    }

    override fun saveOrDelete(delete: Boolean) {
        // REPLACE removes any row with the same uid and writes every listed column, so the fields
        // are loaded first; a field that is still null is stored as NULL.
        ensureHydrated()
        val db = context?.getDatabase(DataObjectSource.Local, DataObjectScope.Region) ?: return
        if (delete) {
            val sql = "DELETE FROM main.product_wwmt WHERE uid = ?"
            db.execute(sql, uid)
        } else {
            val sql = "REPLACE INTO main." +
                "product_wwmt" +
                " (uid, type, title, name, name_nocase, description, icon_image_url) VALUES (?, ?, ?, ?, ?, ?, ?)"
            val props = ArrayList<Any?>()
            props.add(uid)
            props.add(type)
            props.add(title)
            props.add(name)
            // Locale.ROOT keeps the lowercased copy independent of the device locale.
            props.add(name?.lowercase(Locale.ROOT))
            props.add(description)
            props.add(iconImageUrl)
            db.execute(sql, props)
        }
    }

    protected override fun queryResultSet(filter: DataObjectFilter?, sort: DataObjectSort?): SqliteResultSet {
        val scope = DataObjectScope.Region
        val source = sources.first()
        val db = context?.getDatabase(source, scope) ?: return SqliteResultSet()
        val values = ArrayList<Any?>()

        // Example result: "case pw.type when ? then 0 when ? then 1 when ? then 2 when ? then 3
        // else 2147483647 end" with values designed_for, fabric, fit, feature.
        val (orderBy, orderByValues) = AttributeType.buildOrderBy("pw.type")
        val selectOrder: String
        val sortOrder: String

        if (sort != null) {
            val direction = sort.direction.value
            when (sort.name) {
                DataObjectSort.SortName.DisplayOrder -> {
                    selectOrder = ", " + orderBy + ", title"
                    // Positions index the select list: 2 is the CASE rank and 3 is the title. In
                    // ascending order a fit row (rank 2) comes before a feature row (rank 3), and
                    // unknown or null types come last.
                    sortOrder = " ORDER BY 2 " + direction + ", 3 " + direction
                }
                else -> {
                    selectOrder = ""
                    sortOrder = ""
                    Logger.e(this, "$sort is not supported")
                }
            }
        } else {
            sortOrder = ""
            selectOrder = ""
        }
        val unions = ArrayList<String>()
        // Each source adds one SELECT. A source whose database is missing or cannot be attached is
        // skipped, leaving only the main part.
        sources.forEach { otherSource ->
            val qualifiedName: String
            if (source != otherSource) {
                val attachDB = context?.getDatabase(otherSource, scope)
                if (attachDB == null || !db.attach(attachDB)) {
                    return@forEach
                }
                qualifiedName = attachDB.alias
            } else {
                qualifiedName = "main"
            }
            var sql = "SELECT pw.uid" + selectOrder + " FROM " + qualifiedName + "." + "product_wwmt" + " AS pw"
            // the case expression of the select list binds its own arguments in every part of the union
            if (selectOrder.isNotEmpty()) {
                values.addAll(orderByValues)
            }

            // The joins keep only entries linked to a style that has SKU rows, and they yield one
            // row per matching SKU.
            sql += " JOIN " + qualifiedName + ".product_style_product_wwmt_link pspwl ON pw.uid = pspwl.product_wwmt_uid"
            sql += " JOIN " + qualifiedName + ".product_style AS ps ON ps.uid = pspwl.product_style_uid"
            sql += " JOIN " + qualifiedName + ".product_sku AS psku ON ps.uid = psku.product_style_uid"

            // Placeholders bind in text order, so each part appends its CASE values and then its
            // filter values. With the DisplayOrder sort and both filters, two parts give 12
            // values.
            var whereStr = ""
            var uid: String?
            uid = filter?.regionCode
            if (uid != null) {
                val conjunction = if (whereStr.isEmpty()) " WHERE" else " AND"
                whereStr = whereStr + conjunction + " psku.product_uid = ?"
                values.add(uid)
            }
            uid = filter?.mediaUrl
            if (uid != null) {
                val conjunction = if (whereStr.isEmpty()) " WHERE" else " AND"
                whereStr = whereStr + conjunction + " psku.sku_uid = ?"
                values.add(uid)
            }
            sql += whereStr
            unions.add(sql)
        }
        // The ORDER BY is appended once and sorts the whole union. With two parts, UNION also
        // drops duplicate rows, including repeats from the SKU join.
        val sql = StringUtil.join(unions, " UNION ") + sortOrder
        return db.query(sql, values)
    }
    data class OrderByAttributes(val orderByClause: String, val values: ArrayList<String>)

    /**
     * Returns null if either argument is null. Otherwise it returns the ProductWWMTDetail rows
     * matching a filter that carries this uid in title, locale in mediaUrl and sku in regionCode.
     */
    fun findDetails(locale: String?, sku: String?): List<ProductWWMTDetail>? {
        if (locale == null || sku == null) return null
        val model = ProductWWMTDetail(this)
        val filter = DataObjectFilter()
        filter.mediaUrl = locale
        filter.regionCode = sku
        filter.title = uid
        return model.findAll(filter)
    }

    fun findMedia(locale: String?, sku: String?): List<ProductWWMTMedia>? {
        if (locale == null || sku == null) return null
        val model = ProductWWMTMedia(this)
        val filter = DataObjectFilter()
        filter.mediaUrl = locale
        filter.regionCode = sku
        filter.title = uid
        return model.findAll(filter)
    }


    fun createTable(db: SqliteDB) {
        val sql = "CREATE TABLE IF NOT EXISTS product_wwmt (uid TEXT PRIMARY KEY,type TEXT DEFAULT NULL,title TEXT DEFAULT NULL,name TEXT,name_nocase TEXT,description TEXT,icon_image_url TEXT DEFAULT NULL)"
        db.execute(sql)
    }

    enum class AttributeType(val value: String) {
        DesignedFor("designed_for"),
        Fabric("fabric"),
        Fit("fit"),
        Feature("feature");

        companion object {
            /**
             * Ranks come from the when and not from declaration order. Each loop step adds a
             * placeholder to the text and its value to orderInput, so the two stay paired by
             * position.
             */
            fun buildOrderBy(columnName: String): OrderByAttributes {
                var sql = "case $columnName"
                val orderInput = ArrayList<String>()
                for (e in values()) {
                    val order = when(e) {
                        DesignedFor -> 0
                        Fabric -> 1
                        Fit -> 2
                        Feature -> 3
                    }
                    sql = sql + " when ? then " + order
                    orderInput.add(e.value)
                }
                // Any type matching no branch gets 2147483647, including NULL, which never equals
                // a WHEN operand.
                sql += " else ${Int.MAX_VALUE} end"
                return OrderByAttributes(sql, orderInput)
            }
        }
    }

}
