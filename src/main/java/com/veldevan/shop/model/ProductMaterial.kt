/*
 * Exposes product_material rows as data objects, read from the static source at region scope, and
 * builds the query that lists their uids. queryResultSet unions one SELECT per source, optionally
 * narrowed to one product style color and ordered by its display order. It then wraps the union in
 * SELECT DISTINCT uid so each material appears once.
 */
package com.veldevan.shop.model

import com.veldevan.kernel.SqliteDB
import com.veldevan.kernel.SqliteResultSet
import com.veldevan.shop.util.joinToString

class ProductMaterial : DataObject {

    constructor(modelContext: ModelContext?, uid: String, source: DataObjectSource?) : super(modelContext, uid, source)

    override val scope: DataObjectScope
        get() = DataObjectScope.Region

    override val sources: List<DataObjectSource>
        get() = listOf( DataObjectSource.Static )

    override val tableName: String
        get() = "product_material"

    /**
     * True when a row with this uid exists, since queryString yields null when none matches.
     */
    override fun exists(db: SqliteDB, uid: String): Boolean {
        return db.queryString("SELECT " + "uid" +
                " FROM main." + tableName +
                " WHERE " + "uid" + " = ?", uid) != null
    }

    override fun hydrate(): Boolean {
        // Returns false only when no database is reachable; a missing row still counts as success.
        val db = context?.getDatabaseFor(this) ?: return false
        db.query("SELECT " + "description" +
                " FROM main." + tableName +
                " WHERE uid = ?", uid).run {
            if (next()) {
                getString(0)
            }
            close()
        }
        return true
    }


    public override fun create2(
        context: ModelContext?,
        uid: String,
        source: DataObjectSource?
    ): DataObject {
        return ProductMaterial(context, uid, source)
    }

    override fun queryResultSet(filter: DataObjectFilter?, sort: DataObjectSort?): SqliteResultSet {
        val scope = DataObjectScope.Region
        val source = sources.firstOrNull()
        val db = context?.getDatabase(source, scope) ?: return SqliteResultSet()
        if (source == null) return SqliteResultSet()

        val params = ArrayList<Any>()
        val sqlExtra = StringBuilder("")
        // For the Position sort each inner SELECT also exposes pscpm.display_order, so the pscpm
        // join added below is required; the outer query orders by it in sort.direction, with uid
        // breaking ties.
        val sqlMetaColumns = when (sort?.name) {
            DataObjectSort.SortName.Position -> {
                sqlExtra.append(" ORDER BY display_order " + sort?.direction?.value + ", uid")
                ", pscpm.display_order AS display_order, pm.uid AS uid"
            }
            else -> {
                if (sort != null) "$sort is not supported"
                ""
            }
        }

        val queries = ArrayList<String>()

        for (productMaterialSource in sources) {
            // The first source is read as main; any other is attached and addressed by its alias,
            // or skipped if attaching fails.
            val sourceName: String = if (source == productMaterialSource) "main" else {
                val attachDB = context?.getDatabase(productMaterialSource, scope)
                if (attachDB == null || !db.attach(attachDB)) {
                    continue
                }
                attachDB.alias
            }

            val productMaterialQuery = "SELECT uid, ? AS _source$sqlMetaColumns FROM $sourceName." + "product_material" + " AS pm"

            // Parameters are appended in placeholder order: the source value, then the style color
            // uid; a filter of X gives [source value, X] for that source.
            params.addElement(productMaterialSource.value)

            val sqlStyleColorFilter = StringBuilder("")
            val sqlStyleColorFilterConditions = StringBuilder("")
            // The inner join keeps only materials linked to the style color uid held in
            // networkName.
            filter?.networkName?.let {
                sqlStyleColorFilter.append(" JOIN $sourceName." + "product_style_color_product_material" + " AS pscpm ON pm.uid = pscpm.product_material_uid")
                sqlStyleColorFilterConditions.append(" AND pscpm.product_style_color_uid = ?")
                params.addElement(it)
            }
            // Unfiltered Position sorting uses a LEFT JOIN so materials without a link remain,
            // with a null display_order.
            if (filter?.networkName == null && sort?.name == DataObjectSort.SortName.Position) {
                sqlStyleColorFilter.append(" LEFT JOIN $sourceName." + "product_style_color_product_material" + " AS pscpm ON pm.uid = pscpm.product_material_uid")
            }

            queries.addElement(productMaterialQuery + sqlStyleColorFilter + sqlStyleColorFilterConditions)
        }

        return db.query("SELECT DISTINCT uid FROM (" + queries.joinToString( " UNION " ) + ")" + sqlExtra, params)
    }

}
