/*
 * Country rows are read from the country table through the object's model context. Getters load
 * the codes lazily through hydrate. queryResultSet builds a query for distinct uids from an
 * optional filter and sort. Billing or shipping link filters add a LEFT JOIN and a NULL test to
 * the WHERE text, and a Default sort then orders by that joined table's display_order.
 */
package com.veldevan.shop.model

import com.veldevan.kernel.Logger
import com.veldevan.kernel.SqliteDB
import com.veldevan.kernel.SqliteResultSet

class Country : DataObject {
  constructor(contextBearer: DataObject?) : super(contextBearer)

  constructor(modelContext: ModelContext?, uid: String) : super(modelContext, uid)

  override val tableName: String get() = "country"

  override fun createInstance(modelContext: ModelContext?, uid: String): DataObject = Country(modelContext, uid)

  override val sources: List<DataObjectSource> get() = listOf(DataObjectSource.Static)

  override val scope: DataObjectScope get() = DataObjectScope.App

  var twoLetterCode: String? = null
    get() {
      ensureHydrated()
      return field
    }
    private set

  var regionCountryUid: String? = null
    get() {
      ensureHydrated()
      return field
    }
    private set

  override fun exists(db: SqliteDB, uid: String): Boolean {
    return db.queryString("SELECT uid FROM country WHERE uid = ?", uid) != null
  }

  override fun hydrate(): Boolean {
    // Returning false here leaves the object unhydrated, so the next getter tries again.
    val db = context?.getDatabaseFor(this) ?: return false

    // A column missing from the schema is selected as NULL, so the result always has four columns
    // at fixed indexes. A missing row still returns true and leaves both fields null.
    val resultSet = db.rawQuery(
      "SELECT two_letter_code, three_letter_code, ${if (db.hasColumn("region_country_uid", "country")) "region_country_uid" else "NULL"}, ${
        if (db.hasColumn("phone_country_code", "country"))
          "phone_country_code"
        else "NULL"
      } FROM main.country WHERE uid = ?",
      uid
    )
    if (resultSet.next()) {
      twoLetterCode = resultSet.getString(0)
      resultSet.getString(1)
      regionCountryUid = resultSet.getString(2)
      resultSet.getString(3)
    }
    resultSet.close()

    return true
  }

  override fun queryResultSet(filter: DataObjectFilter?, sort: DataObjectSort?): SqliteResultSet {
    val db = context?.getDatabaseFor(this)
      ?: return SqliteResultSet()

    var query = "SELECT DISTINCT uid FROM main.country AS c"
    var limit = ""
    var where = ""
    val parameters = mutableListOf<String?>()

    if (null != filter) {
      // When isWebOnly is true, only countries with a billing link row are kept; when it is false,
      // only those without one. Nothing is joined or added when attachedColumn yields no table
      // name.
      filter.isWebOnly?.let {
        val linkTable = db.attachedColumn("billing_country_link", context?.regionDB)
        if (linkTable != null) {
          query += " LEFT JOIN $linkTable AS bcl ON c.uid = bcl.country_uid"
          where += "${if (where.isEmpty()) " WHERE" else " AND"} bcl.country_uid ${if (it) " IS NOT" else "IS"} NULL"
        }
      }
    }
    if (null != filter) {
      filter.isExclusive?.let {
        val linkTable = db.attachedColumn("shipping_country_link", context?.regionDB)
        if (linkTable != null) {
          query += " LEFT JOIN $linkTable AS scl ON c.uid = scl.country_uid"
          where += "${if (where.isEmpty()) " WHERE" else " AND"} scl.country_uid ${if (it) "IS NOT" else "IS"} NULL"
        }
      }
    }

    if (null != filter) {
      filter.token?.let {
        // A token of length 2 matches two_letter_code and one of length 3 matches
        // three_letter_code; for example, "DE" adds "two_letter_code = ?". Any other length adds
        // nothing.
        if (it.length in 2..3) {
          where += "${if (where.isNotEmpty()) " AND" else " WHERE"} "
          where += when (it.length) {
            2 -> "two_letter_code"
            3 -> "three_letter_code"
            else -> ""
          } + " = ?"
          parameters.addToList(it)
        }
      }
    }

    sort?.let {
      val order = it.direction.value
      when (it.name) {
        DataObjectSort.SortName.Default -> {
          limit += if (limit.isEmpty()) " ORDER BY" else ","
          // The billing join wins when both joins are present; with neither, countries are ordered
          // by uid.
          limit += if (filter?.isWebOnly != null && query.contains(" AS bcl ")) {
            " bcl.display_order $order"
          } else if (filter?.isExclusive != null && query.contains(" AS scl ")) {
            " scl.display_order $order"
          } else {
            " uid $order"
          }
        }
        else -> Logger.e(this, "$sort is not supported")
      }
    }

    // A null result from rawQuery becomes an empty result set.
    return db.rawQuery(query + where + limit, parameters) ?: SqliteResultSet()
  }
}
