/*
 * Represents one product feature stored in the region-scoped product_feature table of the Static
 * source. The name and description getters hydrate on first access, reading from the context's
 * regionDB. queryResultSet returns feature uids joined to product styles through
 * product_style_product_feature, optionally limited to one style and ordered by that link's
 * display_order.
 */
package com.veldevan.shop.model

import android.text.TextUtils
import app.gateway.TextUtils2
import com.veldevan.kernel.Logger
import com.veldevan.kernel.SqliteDB
import com.veldevan.kernel.SqliteResultSet

private val TAG: String = TextUtils2.getKotlinClassName(ProductFeature::class.java)

class ProductFeature : DataObject {
    constructor(context: ModelContext?, uid: String, source: DataObjectSource?)
            : super(context, uid, source)

    constructor(inheritTransientContextFrom: DataObject?) : super(inheritTransientContextFrom)

    override val sources: List<DataObjectSource> get() {
        return listOf(DataObjectSource.Static)
    }

    override val scope: DataObjectScope
        get() = DataObjectScope.Region

    override val tableName: String
        get() = "product_feature"

    // The setter is private, so only hydrate assigns it, and every read goes through
    // ensureHydrated first.
    var name: String? = null
        get() {
            ensureHydrated()
            return field
        }
        private set

    var description: String? = null
        get() {
            ensureHydrated()
            return field
        }
        private set

    override fun exists(db: SqliteDB, uid: String): Boolean {
        return db.queryString("SELECT uid FROM main.$tableName WHERE uid = ?", uid) != null
    }

    // Reads from regionDB rather than a per-source database; a missing row leaves the fields null
    // and still returns true.
    override fun hydrate(): Boolean {
        val db = context?.regionDB ?: return false
        val results = db.query("SELECT name, description FROM $tableName WHERE uid = ?", uid)
        if (results.next()) {
            name = results.getString(results.getColumnIndex("name"))
            description = results.getString(results.getColumnIndex("description"))
        }
        results.close()
        return true
    }

    override fun create2(context: ModelContext?, uid: String, source: DataObjectSource?): DataObject {
        return ProductFeature(context, uid, source)
    }

    override fun queryResultSet(
        filter: DataObjectFilter?,
        sort: DataObjectSort?
    ): SqliteResultSet {
        // Without a region database, an empty result set is returned.
        val db = this.context?.regionDB ?: return SqliteResultSet()
        val args = arrayListOf<Any?>()

        var where = ""
        filter?.let {
            // Only a null pageSize (the style uid) skips the filter; an empty string is still bound
            // as a value.
            it.pageSize?.let { styleUid ->
                where = where + (if (TextUtils.isEmpty(where)) " WHERE" else " AND") +
                    " pspf.product_style_uid = ?"
                args.add(styleUid)
            }
        }

        var orderBy = ""
        sort?.let {
            // The listed names are logged and leave the query unordered; any other name,
            // DisplayOrder and Unspecified among them, sorts by the link's display_order in the
            // requested direction, with pf.uid breaking ties.
            when (it.name) {
                DataObjectSort.SortName.Id,
                DataObjectSort.SortName.DateAdded,
                DataObjectSort.SortName.Price,
                DataObjectSort.SortName.Name,
                DataObjectSort.SortName.ProductId,
                    -> {
                    Logger.e(TAG, it.name.toString() + " is not supported ")
                }
                else -> {
                    orderBy = TextUtils2.newBuilderTwoStrings(orderBy, " ORDER BY pspf.display_order ")
                        .append(it.direction.value)
                        .append(", pf.uid").toString()
                }
            }
        }
        // For example, a filter with pageSize "s1" and a DisplayOrder sort gives the joined
        // SELECT, then WHERE pspf.product_style_uid = ?, then ORDER BY pspf.display_order, the
        // direction and pf.uid, with args holding "s1".
        val query = TextUtils2.concatFourStrings(
            "SELECT uid FROM product_feature AS pf",
            " JOIN product_style_product_feature AS pspf ON pf.uid = pspf.product_feature_uid",
            where, orderBy)
        return db.query(query, args)
    }
}
