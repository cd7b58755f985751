/*
 * Persists one guest loyalty program record in the guest_loyalty_program table of the app-scoped
 * local database, linked to its guest by guest_uid. It follows the same cycle as GuestInfo.
 * queryResultSet finds uids, optionally limited to one guest and ordered by program code. hydrate
 * loads the fields by column position. saveOrDelete either deletes the row or hydrates and then
 * replaces it whole. Enum fields are stored as rawValue strings.
 */
package com.veldevan.shop.model.gih

import com.veldevan.kernel.SqliteDB
import com.veldevan.kernel.SqliteResultSet
import com.veldevan.shop.model.DataObject
import com.veldevan.shop.model.DataObjectFilter
import com.veldevan.shop.model.DataObjectScope
import com.veldevan.shop.model.DataObjectSort
import com.veldevan.shop.model.DataObjectSource
import com.veldevan.shop.model.ModelContext
import com.veldevan.shop.network.gih.api.GIHAPI
import java.util.Date
import java.util.concurrent.Semaphore

class GuestLoyaltyProgram : DataObject {
    override val tableName: String
        get() = "guest_loyalty_program"

    override val scope: DataObjectScope
        get() = DataObjectScope.App

    override val sources: List<DataObjectSource>
        get() = listOf(DataObjectSource.Local)

    /**
     * This holds the uid of the owning guest and is what the keyword filter in queryResultSet
     * matches against.
     */
    private var guestUid: String? = null
    private var programCode: GIHAPI.ProgramCode? = null
    private var programSubType: String? = null
    private var country: String? = null
    private var verificationStatus: GIHAPI.VerificationStatus? = null
    private var reasonCode: GIHAPI.ReasonCode? = null
    private var verifiedDate: Date? = null
    private var expiryDate: Date? = null
    private var createdDate: Date? = null
    private var updatedDate: Date? = null

    constructor(modelContext: ModelContext?, uid: String, source: DataObjectSource?) : super(modelContext, uid, source)
    {
        Semaphore(1)
    }

    constructor(contextBearer: DataObject?) : super(contextBearer) {
        Semaphore(1)
    }

    override fun create(context: ModelContext?, uid: String, source: DataObjectSource?): DataObject {
        return GuestLoyaltyProgram(context, uid, source)
    }

    override fun queryResultSet(filter: DataObjectFilter?, sort: DataObjectSort?): SqliteResultSet {
        val db = context?.getDatabaseFor(this) ?: return SqliteResultSet()
        val params: MutableList<Any?> = mutableListOf()
        val sql = StringBuilder()

        sql.append("SELECT DISTINCT lp.uid ")
            .append("FROM main.$tableName AS lp")

        val where = StringBuilder()
        val sort_ = StringBuilder()

        // The keyword value selects the programs of one guest by exact guest_uid match. For
        // example, keyword "g1" gives " WHERE lp.guest_uid = ?" with params ["g1"].
        filter?.keyword?.run {
            where.append(if (where.isNotEmpty()) " AND" else " WHERE")
                .append(" lp.guest_uid = ?")
            params.add(this)
        }

        // Date and Name both order by program_code. That column holds rawValue strings, so the
        // order is text order. The other sort names add no ORDER BY.
        sort?.run { val direction = sort.direction.value
            when (sort.name) {
                DataObjectSort.SortName.Date, DataObjectSort.SortName.Name -> sort_.append(" ORDER BY program_code ${direction}")

                DataObjectSort.SortName.Uid, DataObjectSort.SortName.Id, DataObjectSort.SortName.State, DataObjectSort.SortName.Zone, DataObjectSort.SortName.Url ->
                { "$sort is not supported" }

                else -> {}
            }
        }

        sql.append(where)
        sql.append(sort_)
        return db.query(sql.toString(), params)
    }

    override fun exists(db: SqliteDB, uid: String): Boolean {
        // A non-null result from queryString is taken to mean a row with this uid is present.
        return db.queryString("SELECT uid FROM main." + tableName + " WHERE uid = ?", uid) != null
    }

    /**
     * It returns false only without a database. It returns true even when no row matches, and in
     * that case it leaves the fields as they were.
     */
    override fun hydrate(): Boolean {
        val db = context?.getDatabaseFor(this) ?: return false
        val sql= "SELECT guest_uid, program_code, program_sub_type, country, verification_status, reason_code, " +
                "verified_date, expiry_date, created_date, updated_date " +
                "FROM main." + tableName + " WHERE uid = ?"

        val rs: SqliteResultSet = db.query(sql, uid)

        if (rs.next()) {
            guestUid = rs.getString(0)
            // A null or unrecognised program_code string becomes a null programCode, and
            // verification_status is decoded the same way.
            programCode = rs.getString(1).let { value -> GIHAPI.ProgramCode.values().firstOrNull { it.rawValue == value } }
            programSubType = rs.getString(2)
            country = rs.getString(3)
            verificationStatus = rs.getString(4).let { value -> GIHAPI.VerificationStatus.values().firstOrNull { it.rawValue == value } }
            // reason_code is decoded through ReasonCode.fromRawValue rather than by scanning
            // values().
            reasonCode = GIHAPI.ReasonCode.fromRawValue(rs.getString(5))
            verifiedDate = rs.getDate(6)
            expiryDate = rs.getDate(7)
            createdDate = rs.getDate(8)
            updatedDate = rs.getDate(9)
        }

        rs.close()
        return true
    }

    override fun saveOrDelete(delete: Boolean) {
        val db = context?.getDatabaseFor(this) ?: return
        if (delete) {
            db.execute(String.format("DELETE FROM main.%s WHERE uid = ?", tableName), uid)
        }
        else {
            // REPLACE overwrites every column of the row, so the fields are loaded first to keep
            // stored values that were not set in memory.
            this.ensureHydrated()
            val sql = String.format("REPLACE INTO main.%s" +
                    " (uid, guest_uid, program_code, program_sub_type, country, verification_status, reason_code, " +
                    "verified_date, expiry_date, created_date, updated_date) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", tableName)

            // The eleven values are bound in the same order as the column list, with enums written
            // as rawValue or null.
            db.execute(sql, uid, guestUid, programCode?.rawValue, programSubType, country, verificationStatus?.rawValue, reasonCode?.rawValue, verifiedDate, expiryDate, createdDate, updatedDate)
        }
    }

    /**
     * This checks tableExists so that it does nothing when the table has not been created. WHERE 1
     * deletes every row.
     */
    override fun deleteAll() {
        val db = context?.getDatabase(DataObjectSource.Local, DataObjectScope.App)

        if (db != null && db.tableExists(tableName)) {
            db.execute(String.format("DELETE FROM main.%s WHERE 1", tableName))
        }
    }
}
