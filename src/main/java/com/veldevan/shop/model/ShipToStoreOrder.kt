/*
 * Stores ship-to-store customer orders (name, contact and address) in the SQLite table
 * ship_to_store_order through the DataObject base class. hydrate copies a row into the fields.
 * saveOrDelete either writes the fields back with REPLACE or deletes the ShipToStorePackage
 * children and then the row. queryResultSet builds a filtered, sorted query that returns order
 * uids. Lowercased copies of the names go into the *_nocase columns so that name search and sort
 * work on lowercase text; createTableIfMissing creates the table these calls read and write.
 */
package com.veldevan.shop.model

import com.veldevan.kernel.Logger
import com.veldevan.kernel.SqliteDB
import com.veldevan.kernel.SqliteResultSet
import java.util.Locale

private val tag = BopisSkuStoreInventory::class.java.simpleName

class ShipToStoreOrder : DataObject {
    var firstName: String? = null
    var lastName: String? = null
    var email: String? = null
    var phone: String? = null
    var address1: String? = null
    var address2: String? = null
    var city: String? = null
    var state: String? = null
    var postalCode: String? = null
    var country: String? = null

    override val scope get() = DataObjectScope.Region

    override val sources get() = listOf(DataObjectSource.Local)

    constructor(modelContext: ModelContext?, uid: String, source: DataObjectSource?) : super(modelContext, uid, source)
    constructor(contextBearer: DataObject?) : super(contextBearer)

    override val tableName get() = "ship_to_store_order"

    /**
     * Lets the DataObject base build instances of this exact type from a context, uid and source.
     */
    override fun create2(context: ModelContext?, uid: String, source: DataObjectSource?): DataObject =
        ShipToStoreOrder(context, uid, source)

    override fun deleteAll() {
        val db = context?.getDatabaseFor(this)
        // WHERE 1 matches every row, so this empties the order table; package rows are left in
        // place.
        val sql = "DELETE FROM main.ship_to_store_order WHERE 1"
        db?.execute(sql)
    }

    override fun exists(db: SqliteDB, uid: String): Boolean {
        // A non-null result means a row with this uid is present.
        val value = db.queryString("SELECT uid FROM main.ship_to_store_order WHERE uid = ?", uid)
        return (value != null)
    }

    override fun hydrate(): Boolean {
        val db = context?.getDatabaseFor(this)
        db ?: return false

        val sql = "SELECT first_name, last_name, email, phone, address1, address2, city, state, postal_code, country FROM main.ship_to_store_order WHERE uid = ?"
        val resultSet = db.rawQuery(sql, uid)
        // If no row has this uid, the fields keep their current values and hydrate still returns
        // true.
        if (resultSet.next()) {
            firstName = resultSet.getString(0)
            lastName = resultSet.getString(1)
            email = resultSet.getString(2)
            phone = resultSet.getString(3)
            address1 = resultSet.getString(4)
            address2 = resultSet.getString(5)
            city = resultSet.getString(6)
            state = resultSet.getString(7)
            postalCode = resultSet.getString(8)
            country = resultSet.getString(9)
        }
        resultSet.close()
        return true
    }

    override fun saveOrDelete(delete: Boolean) {
        ensureHydrated()

        val db = context?.getDatabaseFor(this)
        db ?: return

        if (delete) {
            // Packages point to their order through ship_to_store_order_uid, which
            // ShipToStorePackage.queryResultSet matches against the filter's hashValue.
            val query = DataObjectFilter().also {
                it.hashValue = uid
            }
            val items = ShipToStorePackage(this).findAll<ShipToStorePackage>(query)

            // Packages are deleted one at a time, so each one also removes its own items before
            // the order row goes.
            for (rawItem in items) {
                val item = rawItem as ShipToStorePackage
                item.delete()
            }

            val sql = "DELETE FROM main.ship_to_store_order WHERE uid = ?"
            db.execute(sql, uid)
        } else {
            // REPLACE inserts a new row or overwrites the row with the same uid primary key, so
            // new and existing orders are saved with the same statement.
            val sql = "REPLACE INTO ship_to_store_order" +
                    "(uid, first_name, first_name_nocase, last_name, last_name_nocase, email, phone, address1, address2, city, state, postal_code, country) " +
                    "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"

            val params = arrayListOf<Any?>().also {
                it.add(uid)
                it.add(firstName)
                // Lowercased with the default locale to fill first_name_nocase, the column that
                // name search and name sort read.
                it.add(firstName?.lowercase(Locale.getDefault()))
                it.add(lastName)
                it.add(lastName?.lowercase(Locale.getDefault()))
                it.add(email)
                it.add(phone)
                it.add(address1)
                it.add(address2)
                it.add(city)
                it.add(state)
                it.add(postalCode)
                it.add(country)
            }

            db.execute(sql, params)
        }
    }

    override fun queryResultSet(filter: DataObjectFilter?, sort: DataObjectSort?): SqliteResultSet {
        val db = context?.getDatabaseFor(this)
        db ?: return SqliteResultSet()

        // DISTINCT is needed because the state join gives one row per matching package, which can
        // repeat an order.
        val sqlSelect = "SELECT DISTINCT stso.uid FROM main.ship_to_store_order AS stso"
        var sqlFrom = ""
        var sqlWhere = ""
        var sqlOrder = ""
        val params = arrayListOf<Any?>()

        // A state filter keeps orders that have at least one package in that status.
        filter?.state?.also { state ->
            sqlFrom += " JOIN ship_to_store_package AS stsp ON stsp.ship_to_store_order_uid = stso.uid"
            // The first clause adds WHERE and later clauses add AND, so the filters can be
            // combined.
            sqlWhere = sqlWhere + (if (sqlWhere.isEmpty()) " WHERE" else " AND") + " stsp.status = ?"
            params.add(state.value)
        }
        filter?.fileName?.lowercase(Locale.getDefault())?.also { s ->
            // Splits "first last" into at most two parts to match either name order
            val searchFor = Regex(" ").split(s, 2)
            val first = searchFor.firstOrNull()
            val last = searchFor.lastOrNull()
            val conjunction = if (sqlWhere.isEmpty()) " WHERE" else " AND"
            // Example: "ann lee" splits into "ann" and "lee". It matches a name containing "ann
            // lee", or a first name starting "ann" with a last name starting "lee", or the
            // reverse. "ann lee kim" splits into "ann" and "lee kim".
            if (searchFor.count() == 2 && first != null && last != null) {
                sqlWhere = sqlWhere + conjunction +
                        " (stso.first_name_nocase LIKE ? OR stso.last_name_nocase LIKE ? OR (stso.first_name_nocase LIKE ? AND stso.last_name_nocase LIKE ?) OR (stso.first_name_nocase LIKE ? AND stso.last_name_nocase LIKE ?))"
                params.add("%${s}%")
                params.add("%${s}%")
                params.add("${first}%")
                params.add("${last}%")
                params.add("${last}%")
                params.add("${first}%")
            } else {
                // Single-word input matches either name containing it, or a uid equal to the
                // lowercased text.
                sqlWhere = sqlWhere + conjunction +
                        " (stso.first_name_nocase LIKE ? OR stso.last_name_nocase LIKE ? OR stso.uid = ?)"
                params.add("%${s}%")
                params.add("%${s}%")
                params.add(s)
            }
        }
        sort?.also {
            val direction = it.direction.value
            when (it.name) {
                DataObjectSort.SortName.Default,
                DataObjectSort.SortName.Name -> {
                    // Sorts by lowercase first name, with uid as the tiebreak so that equal names
                    // keep a stable order.
                    sqlOrder = sqlOrder + " ORDER BY stso.first_name_nocase " + direction + ", stso.uid"
                }
                else -> {
                    // Other sort names are only logged, and the query stays unsorted.
                    Logger.e(this, "$it is not supported")
                }
            }
        }

        // The parts are joined in order: the JOIN before WHERE, and ORDER BY last.
        val sql = sqlSelect + sqlFrom + sqlWhere + sqlOrder

        return db.rawQuery(sql, params)
    }

    fun createTableIfMissing(db: SqliteDB) {
        if (!db.tableExists("ship_to_store_order")) {
            // Each name is stored twice, once as entered and once lowercased by saveOrDelete.
            val sql = "CREATE TABLE ship_to_store_order " +
                    "(uid TEXT PRIMARY KEY," +
                    "first_name TEXT DEFAULT NULL," +
                    "first_name_nocase TEXT DEFAULT NULL," +
                    "last_name TEXT DEFAULT NULL," +
                    "last_name_nocase TEXT DEFAULT NULL," +
                    "email TEXT DEFAULT NULL," +
                    "phone TEXT DEFAULT NULL," +
                    "address1 TEXT DEFAULT NULL," +
                    "address2 TEXT DEFAULT NULL," +
                    "city TEXT DEFAULT NULL," +
                    "state TEXT DEFAULT NULL," +
                    "postal_code TEXT DEFAULT NULL," +
                    "country TEXT DEFAULT NULL" +
                    ");"
            db.execute(sql)
        }

    }
}
