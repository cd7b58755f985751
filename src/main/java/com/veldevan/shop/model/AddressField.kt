/*
 * Represents static, region-scoped address fields stored in the address_field table and queries
 * their uids. queryResultSet builds one SQL statement from a filter: it joins on the
 * billing-country link, otherwise the shipping-country link, otherwise the parent-field dependency
 * table. It then optionally narrows the result by code and orders it by display order. hydrate
 * reads the row for the uid and still works on databases where the help_text column is absent.
 */
package com.veldevan.shop.model

import com.veldevan.kernel.Logger
import com.veldevan.kernel.SqliteDB
import com.veldevan.kernel.SqliteResultSet

public class AddressField protected constructor() : DataObject(null) {

    override fun exists(db: SqliteDB, uid: String): Boolean {
        val s = db.queryString("SELECT uid FROM main.$tableName WHERE uid = ? LIMIT 1", uid)
        return s != null
    }

    override val sources: List<DataObjectSource>
        get() = listOf(DataObjectSource.Static)

    override val scope: DataObjectScope
        get() = DataObjectScope.Region

    protected override fun hydrate(): Boolean {
        val db = context?.getDatabaseFor(this) ?: return false
        val rs = db.rawQuery(
                "SELECT code, display_name, display_order, ${if (!db.hasColumn("help_text", "address_field")) "NULL" else "help_text"} FROM main.$tableName WHERE uid = ?",
                uid
        )
        if (rs.next()) {
            // valueOf throws IllegalArgumentException when the stored code matches no
            // AddressFieldType constant; a null code is passed on as an empty string.
            AddressFieldType.valueOf(rs.getString(0) ?: "")
            rs.getString(1)
            rs.getInt(2)
            rs.getString(3)
        }
        rs.close()
        return true
    }

    protected override fun queryResultSet(filter: DataObjectFilter?, sort: DataObjectSort?): SqliteResultSet {

        val db = context?.getDatabaseFor(this) ?: return SqliteResultSet()

        val params: MutableList<Any?> = mutableListOf()
        val billingCountryUid: String? = filter?.billingCountryUid
        val shippingCountryUid: String? = filter?.shippingCountryUid
        val addressFieldUid: String? = filter?.addressFieldUid
        val addressFieldValueUid: String? = filter?.addressFieldValueUid
        var join = ""
        var where = ""
        var order = ""
        // The link filters are exclusive: billing country wins over shipping country, and the
        // dependency join applies only when neither is set and both parent uids are given.
        // Example: a filter with both country uids yields " WHERE bcl.country_uid = ?" with only
        // the billing uid bound.
        if (billingCountryUid != null) {
            join += " INNER JOIN billing_country_link AS bcl ON af.uid = bcl.address_field_uid"
            where += (if (where.isBlank()) " WHERE" else " AND") + " bcl.country_uid = ?"
            params.addArg(billingCountryUid)
        } else if (shippingCountryUid != null) {
            join += " INNER JOIN shipping_country_link AS scl ON af.uid = scl.address_field_uid"
            where += (if (where.isBlank()) " WHERE" else " AND") + " scl.country_uid = ?"
            params.addArg(shippingCountryUid)
        } else if (addressFieldUid != null && addressFieldValueUid != null) {
            join += " INNER JOIN address_field_dependency AS afd ON afd.child_address_field_uid = af.uid"
            where += (if (where.isBlank()) " WHERE" else " AND") + " afd.parent_address_field_uid = ? AND afd.parent_address_field_value_uid = ?"
            params.addArg(addressFieldUid)
            params.addArg(addressFieldValueUid)
        }

        // The code condition is taken from the filter's accountId and combines with any link
        // condition, starting with WHERE or AND depending on whether a clause already exists.
        val code = filter?.accountId
        if (code != null) {
            where += (if (where.isNotBlank()) " AND" else " WHERE") + " af.code = ?"
            params.addArg(code)
        }

        if (sort != null) {
            val direction = sort.direction.value
            when (sort.name) {
                // Only the first sort name orders by display_order; other sorts are logged and
                // leave the query unordered.
                DataObjectSort.SortName.values()[0] -> {
                    order += " ORDER BY af.display_order $direction"
                }
                else -> Logger.e(this, "$sort is not supported")
            }
        }

        // The parts are joined in the order join, where, order, and params holds the bound values
        // in the same order as their placeholders.
        val sql = "SELECT DISTINCT af.uid FROM main.address_field AS af" + join + where + order

        return db.rawQuery(sql, params)
    }

    override val tableName: String
        get() = "address_field"

}
