/*
 * Maps one inseam entry, a row of the region-scoped product_inseam table that ties a product to an
 * inseam_product_uid with a name and display order, read from the Static and Local sources. Its
 * getters hydrate from the database the context picks for this object. saveOrDelete writes the
 * whole row, including the product uid and display order that only hydrate sets, into the Local
 * region database. queryResultSet unions one DISTINCT SELECT per source, attaching non-primary
 * databases to the first one, and can limit results to one product whose inseam targets exist in
 * that source's product table.
 */
package com.veldevan.shop.model

import app.gateway.TextUtils2
import com.veldevan.kernel.SqliteDB
import com.veldevan.kernel.SqliteResultSet
import com.veldevan.shop.util.joinToString
import java.util.concurrent.Semaphore

class ProductInseam : DataObject {
  constructor(context: ModelContext?, uid: String, source: DataObjectSource?) : super(context, uid, source)
  constructor(inheritTransientContextFrom: DataObject?) : super(inheritTransientContextFrom)

  private val semaphore = Semaphore(1)

  private var productUid: String? = null

  private var displayOrder: Int? = null

  private var inseamProductUid: String? = null

  private var name: String? = null

  fun getInseamProductUid(): String? {
    ensureHydrated()

    return inseamProductUid
  }

  fun getName(): String? {
    ensureHydrated()

    return name
  }

  override val tableName: String
    get() = "product_inseam"

  /**
   * product_uid, inseam_product_uid and display_order are NOT NULL, so a saved object must carry
   * values for them, and in this class those values come only from hydrate.
   */
  fun createTable(db: SqliteDB) {
    val createTables = """
        CREATE TABLE IF NOT EXISTS $tableName (
            uid TEXT PRIMARY KEY NOT NULL,
            product_uid TEXT NOT NULL REFERENCES product(uid),
            name TEXT,
            name_nocase TEXT,
            inseam_product_uid TEXT NOT NULL,
            display_order INTEGER NOT NULL
        )
        """

    db.execute(createTables)
  }

  override val scope: DataObjectScope
    get() = DataObjectScope.Region

  override val sources: List<DataObjectSource> get() {
    return listOf(DataObjectSource.Static, DataObjectSource.Local)
  }

  override fun exists(db: SqliteDB, uid: String): Boolean {
    val query = "SELECT uid FROM main.$tableName WHERE uid = ?"
    return db.queryString(query, uid) != null
  }

  override fun hydrate(): Boolean {
    val db = context?.getDatabaseFor(this) ?: return false
    // Columns are read by position, so this SELECT order must match the indexes 0 to 3 used below.
    val query = "SELECT inseam_product_uid, name, product_uid, display_order FROM main.$tableName WHERE uid = ?"
    val results = db.query(query, uid)
    if (results.next()) {
      inseamProductUid = results.getString(0)
      name = results.getString(1)
      productUid = results.getString(2)
      displayOrder = results.getInt(3)
    }
    results.close()

    return true
  }

  override fun saveOrDelete(delete: Boolean) {
    // Hydrating first makes the REPLACE rewrite the stored values instead of fields that were
    // never loaded.
    ensureHydrated()
    val db = context?.getDatabase(DataObjectSource.Local, DataObjectScope.Region) ?: return

    if (delete) {
      db.execute("DELETE FROM main.$tableName WHERE uid = ?", uid)
    } else {
      val query = "REPLACE INTO main.$tableName (uid, product_uid, name, name_nocase, inseam_product_uid, display_order) VALUES (?, ?, ?, ?, ?, ?)"
      val args = mutableListOf<Any?>()
      addToList(args, uid)
      addToList(args, productUid)
      addToList(args, name)
      // Lowercased copy of the name so the Name sort ignores case; a null name stores null.
      addToList(args, name?.lowercase())
      addToList(args, inseamProductUid)
      addToList(args, displayOrder)
      db.execute(query, args)
    }
  }

  override fun create2(context: ModelContext?, uid: String, source: DataObjectSource?): DataObject {
    return ProductInseam(context, uid, source)
  }

  override fun queryResultSet(filter: DataObjectFilter?, sort: DataObjectSort?): SqliteResultSet {
    val scope = DataObjectScope.Region
    val firstSource = sources.firstOrNull()
    val db = context?.getDatabase(firstSource, scope)

    // Without a database for the first source, an empty result set is returned.
    if (firstSource != null && db != null) {
      val args = arrayListOf<Any?>()
      val orderBy = StringBuilder("")

      var sortColumns = ""
      sort?.run {
        val sortDir = direction.value
        // Only the DisplayOrder and Name sorts add a column; it becomes position 2, so ORDER BY 2
        // works across every UNION branch. Other names are logged and give no ordering.
        when (name) {
          DataObjectSort.SortName.DisplayOrder -> {
            sortColumns = ", pi.display_order"
            // use an integer to keep it simpler with UNION statements and their column names.
            orderBy.append(" ORDER BY 2 $sortDir")
          }
          DataObjectSort.SortName.Name -> {
            sortColumns = ", pi.name_nocase"
            // use an integer to keep it simpler with UNION statements and their column names.
            orderBy.append(" ORDER BY 2 $sortDir")
          }
          DataObjectSort.SortName.Id,
          DataObjectSort.SortName.DateAdded,
          DataObjectSort.SortName.Price,
          DataObjectSort.SortName.Unspecified,
          DataObjectSort.SortName.ProductId -> {
            TextUtils2.logSortError(this, " is not supported")
          }
          else -> TextUtils2.logSortError(this, " is not supported")
        }
      }

      // One SELECT per source; other sources' databases are attached to the first one.
      val queries = mutableListOf<String>()
      for (source in sources) {
        val alias = if (firstSource != source) {
          val source2db = context?.getDatabase(source, scope)
          // A source whose database is missing or cannot be attached is skipped, and none of its
          // arguments are added.
          if (source2db != null && db.attach(source2db)) {
            source2db.alias
          } else {
            continue
          }
        } else {
          "main"
        }

        // DISTINCT drops repeated uids within a branch; with a sort column, the same uid can still
        // appear once for each different sort value.
        val query = "SELECT DISTINCT(pi.uid)$sortColumns FROM $alias.$tableName AS pi"

        val where = StringBuilder("")

        val filterProductUid = filter?.productUid
        if (filterProductUid != null) {
          where.append(if (where.length > 0) " AND" else " WHERE")
          where.append(" pi.product_uid = ? AND pi.inseam_product_uid IN (SELECT uid FROM $alias.product)")
          // Bound once per branch, matching the one placeholder each branch adds.
          addToList(args, filterProductUid)
        }

        addToList(queries, query + where)
      }
      // For example, with Local attached as alias L and a Name sort, this runs SELECT
      // DISTINCT(pi.uid), pi.name_nocase FROM main.product_inseam AS pi UNION the same SELECT FROM
      // L.product_inseam AS pi, followed by ORDER BY 2 and the direction.
      return db.query(queries.joinToString(" UNION ") + orderBy, args)
    }

    return SqliteResultSet()
  }
}
