/*
 * Holds one address's fields in plain mutable properties and reads nothing from the database:
 * exists always returns false, and create2 builds a new instance. getLocale turns the three-letter
 * language code into a locale tag, and getStreetAddress joins the first three address lines.
 */
package com.veldevan.shop.model

import com.veldevan.kernel.SqliteDB
import com.veldevan.shop.util.joinToString

class CanadaPostAddress : DataObject {

    var city: String? = null
    var line1: String? = null
    var line2: String? = null
    var line3: String? = null
    var line4: String? = null
    var country: String? = null
    var language: String? = null
    var postalCode: String? = null
    var province: String? = null

    constructor(modelContext: ModelContext?, uid: String, source: DataObjectSource?) : super(modelContext, uid, source)

    constructor(contextBearer: DataObject?) : super(contextBearer)

    override val tableName: String
        get() = "canada_post_address"

    override val scope: DataObjectScope
        get() = DataObjectScope.Region

    override val sources: List<DataObjectSource>
        get() = listOf(DataObjectSource.Local)

    override fun exists(sqliteDB: SqliteDB, uid: String): Boolean {
        return false
    }

    override fun create2(context: ModelContext?, uid: String, from: DataObjectSource?): DataObject {
        return CanadaPostAddress(context, uid, from)
    }

    fun getLocale(): String? {
        // Only ENG, FRE, JPN and GER are mapped; any other code, including null, gives null.
        return when (language) {
            "ENG" -> "en"
            "FRE" -> "fr"
            "JPN" -> "ja"
            "GER" -> "de"
            else -> null
        }
    }

    fun getStreetAddress(): String {
        // Missing lines become empty strings, so each of the three slots is still joined with a
        // single space; line4 is left out.
        val streetElements: List<String> = listOf(
                line1.orEmpty(),
                line2.orEmpty(),
                line3.orEmpty()
        )
        return streetElements.joinToString(" ")
    }

    companion object
}
