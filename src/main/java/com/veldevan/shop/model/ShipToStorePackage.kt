/*
 * Stores ship-to-store packages in the SQLite table ship_to_store_package, each linked to an order
 * through shipToStoreOrderUid. hydrate loads a row into the fields and turns stored text back into
 * OrderState and VerificationMethod values. saveOrDelete either writes the fields with REPLACE or
 * deletes the ShipToStorePackageItem children and then the row. queryResultSet selects package
 * uids by synced flag, order uid and status, with sorting by status or status date.
 * createTableIfMissing creates the table that all of these use.
 */
package com.veldevan.shop.model

import com.veldevan.kernel.Logger
import com.veldevan.kernel.SqliteDB
import com.veldevan.kernel.SqliteResultSet
import java.util.Date

private val packageClassName = className<ShipToStorePackage>()

class ShipToStorePackage : DataObject {
    var shipToStoreOrderUid: String? = null
    var releaseKeyNumber: String? = null
    var trackingNumber: String? = null
    var trackingMethod: String? = null
    var trackingUrl: String? = null
    var status: OrderState? = null
    var statusDate: Date? = null
    var verificationMethod: VerificationMethod? = null
    var timestamp: Date? = null
    var synced: Boolean = false

    // These value strings are what verification_method stores; hydrate maps them back by exact
    // match.
    enum class VerificationMethod(val value: String) {
        Address("address"),
        Name("name");

        companion object
    }

    override val scope get() = DataObjectScope.Region

    override val sources get() = listOf(DataObjectSource.Local)

    constructor(modelContext: ModelContext?, uid: String, source: DataObjectSource?) : super(modelContext, uid, source)
    constructor(contextBearer: DataObject?) : super(contextBearer)

    override val tableName get() = "ship_to_store_package"

    override fun create2(context: ModelContext?, uid: String, source: DataObjectSource?): DataObject =
        ShipToStorePackage(context, uid, source)

    override fun deleteAll() {
        val db = context?.getDatabaseFor(this)
        // Clears every package row; items and orders are left as they are.
        val sql = "DELETE FROM main.ship_to_store_package WHERE 1"
        db?.execute(sql)
    }

    override fun exists(db: SqliteDB, uid: String): Boolean {
        val sql = "SELECT uid FROM main.ship_to_store_package WHERE uid = ?"
        val value = db.queryString(sql, uid)
        return (value != null)
    }

    override fun hydrate(): Boolean {
        val db = context?.getDatabaseFor(this)
        db ?: return false

        val sql = "SELECT ship_to_store_order_uid, release_key_number, tracking_number, tracking_method, tracking_url, status, status_date, verification_method, timestamp, synced " +
                "FROM main.ship_to_store_package " +
                "WHERE uid = ?"
        val resultSet = db.rawQuery(sql, uid)
        // With no matching row the fields stay unchanged, and true is still returned.
        if (resultSet.next()) {
            shipToStoreOrderUid = resultSet.getString(0)
            releaseKeyNumber = resultSet.getString(1)
            trackingNumber = resultSet.getString(2)
            trackingMethod = resultSet.getString(3)
            trackingUrl = resultSet.getString(4)
            // Turns the stored status text back into an OrderState, passing null as the default.
            status = OrderState.fromValueOrDefault(resultSet.getString(5), null)
            statusDate = resultSet.getDate(6)

            val verificationMethodValue = resultSet.getString(7)
            // Text that matches no value, including a null column, leaves verificationMethod null.
            verificationMethod = VerificationMethod.values().firstOrNull { it.value == verificationMethodValue }

            timestamp = resultSet.getDate(8)
            synced = resultSet.getBoolean(9)
        }
        resultSet.close()
        return true
    }

    override fun saveOrDelete(delete: Boolean) {
        ensureHydrated()

        val db = context?.getDatabaseFor(this)
        db ?: return

        if (delete) {
            // Items are looked up with instanceId set to this package's uid and deleted before the
            // package row.
            val query = DataObjectFilter().also {
                it.instanceId = uid
            }
            val items = ShipToStorePackageItem(this).findAll<ShipToStorePackageItem>(query)

            for (rawItem in items) {
                val item = rawItem as ShipToStorePackageItem
                item.delete()
            }

            val sql = "DELETE FROM main.ship_to_store_package WHERE uid = ?"
            db.execute(sql, uid)
        } else {
            // REPLACE overwrites any row with the same uid, so saving works the same for new and
            // existing packages.
            val sql = "REPLACE INTO ship_to_store_package" +
                    "(uid, ship_to_store_order_uid, release_key_number, tracking_number, tracking_method, tracking_url, status, status_date, verification_method, timestamp, synced) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"

            val params = arrayListOf<Any?>().also {
                it.add(uid)
                it.add(shipToStoreOrderUid)
                it.add(releaseKeyNumber)
                it.add(trackingNumber)
                it.add(trackingMethod)
                it.add(trackingUrl)
                // Enums are saved as their value strings, which is the form hydrate reads back.
                it.add(status?.value)
                it.add(statusDate)
                it.add(verificationMethod?.value)
                it.add(timestamp)
                it.add(synced)
            }

            db.execute(sql, params)
        }
    }

    override fun queryResultSet(filter: DataObjectFilter?, sort: DataObjectSort?): SqliteResultSet {
        val db = context?.getDatabaseFor(this)
        db ?: return SqliteResultSet()

        val sqlSelect = "SELECT DISTINCT stsp.uid FROM main.ship_to_store_package AS stsp"
        var sqlWhere = ""
        var sqlOrder = ""
        val params = arrayListOf<Any?>()

        // The filter's isGiftCard value is compared with the synced column; for example, false
        // selects packages not marked synced.
        filter?.isGiftCard?.also {
            sqlWhere = sqlWhere + (if (sqlWhere.isEmpty()) " WHERE" else " AND") + " stsp.synced = ?"
            params.add(it)
        }
        // Here hashValue holds an order uid; ShipToStoreOrder sets it to find an order's packages
        // when deleting the order.
        filter?.hashValue?.also {
            sqlWhere = sqlWhere + (if (sqlWhere.isEmpty()) " WHERE" else " AND") + " stsp.ship_to_store_order_uid = ?"
            params.add(it)
        }
        filter?.state?.also {
            sqlWhere = sqlWhere + (if (sqlWhere.isEmpty()) " WHERE" else " AND") + " stsp.status = ?"
            params.add(it.value)
        }
        sort?.also {
            val direction = it.direction.value
            when (it.name) {
                DataObjectSort.SortName.Default -> {
                    // The default sort is by status text with uid as the tiebreak; DateTime sorts
                    // by status_date instead.
                    sqlOrder = sqlOrder + " ORDER BY status " + direction + ", stsp.uid"
                }
                DataObjectSort.SortName.DateTime -> {
                    sqlOrder = sqlOrder + " ORDER BY status_date " + direction + ", stsp.uid"
                }

                else -> {
                    // Unsupported sort names are logged, and the result is left unsorted.
                    Logger.e(this, "$it is not supported")
                }
            }
        }

        // WHERE must come before ORDER BY, so the parts are joined in this order.
        val sql = sqlSelect + sqlWhere + sqlOrder

        return db.rawQuery(sql, params)
    }

    fun createTableIfMissing(db: SqliteDB) {
        if (!db.tableExists("ship_to_store_package")) {
            // synced defaults to 0, so a row written without it reads back as not synced.
            val sql = "CREATE TABLE ship_to_store_package " +
                    "(uid TEXT PRIMARY KEY," +
                    "ship_to_store_order_uid TEXT DEFAULT NULL," +
                    "release_key_number TEXT DEFAULT NULL," +
                    "tracking_number TEXT DEFAULT NULL," +
                    "tracking_method TEXT DEFAULT NULL," +
                    "tracking_url TEXT DEFAULT NULL," +
                    "status TEXT DEFAULT NULL," +
                    "status_date TIME DEFAULT NULL," +
                    "verification_method TEXT DEFAULT NULL," +
                    "timestamp TIME DEFAULT NULL," +
                    "synced BOOL DEFAULT 0" +
                    ");"
            db.execute(sql)
        }
    }
}
