/*
 * Holds one address suggestion as street, city and province strings on a DataObject kept locally
 * in region scope in the canada_post_address_suggestion table; create builds the same type from a
 * context, uid and source.
 */
package com.veldevan.shop.model

import com.veldevan.kernel.SqliteDB

internal class CanadaPostAddressSuggestion : DataObject {
    var street: String? = null
    var city: String? = null
    var province: String? = null

    constructor(modelContext: ModelContext?, uid: String, source: DataObjectSource?) : super(modelContext, uid, source)

    constructor(contextBearer: DataObject?) : super(contextBearer)

    override fun create(context: ModelContext?, uid: String, fetchSource: DataObjectSource?): DataObject {
        return CanadaPostAddressSuggestion(context, uid, fetchSource)
    }

    override val tableName: String
        get() = "canada_post_address_suggestion"

    /**
     * Reports no stored row for any uid, whatever the database holds.
     */
    override fun exists(db: SqliteDB, uid: String): Boolean {
        return false
    }

    override val scope: DataObjectScope
        get() = DataObjectScope.Region
    override val sources: List<DataObjectSource>
        get() = listOf (DataObjectSource.Local)
}
