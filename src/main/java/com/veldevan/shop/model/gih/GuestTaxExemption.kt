/*
 * Stores one guest's tax exemption certificate as a row of the guest_tax_exemption table in the
 * app-scoped local database, and reads it back. hydrate fills the private fields from the row
 * whose uid matches. saveOrDelete writes those fields back or removes the row. queryResultSet
 * returns only the uids of matching rows. reasonCode is stored as its raw string, so loading and
 * saving must use the same fromRawValue and rawValue pair.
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

class GuestTaxExemption : DataObject {
    private var guestUid: String? = null
    private var certificateNumber: String? = null
    private var holderName: String? = null
    private var state: String? = null
    private var country: String? = null
    /**
     * Saved as rawValue in the reason_code column and rebuilt with fromRawValue when the row is
     * loaded.
     */
    private var reasonCode: GIHAPI.ReasonCode? = null
    private var expiryDate: Date? = null
    private var createdDate: Date? = null
    private var updatedDate: Date? = null

    constructor(
        context: ModelContext?,
        uid: String,
        source: DataObjectSource?,
    ) : super(context, uid, source)

    constructor(contextBearer: DataObject?) : super(contextBearer)

    init {
        // allocated on construction, never used
        Semaphore(1)
    }

    /**
     * Factory used through the DataObject base to build another instance of this type for a given
     * uid and source.
     */
    override fun create(context: ModelContext?, uid: String, source: DataObjectSource?): DataObject {
        return GuestTaxExemption(context, uid, source)
    }

    override val tableName: String
        get() = "guest_tax_exemption"

    /**
     * Returns false only when no database is available. If no row has this uid, the fields keep
     * their current values and true is still returned. Column indexes are zero-based and follow
     * the SELECT list, so index 5 is reason_code and 6 to 8 are the three dates.
     */
    override fun hydrate(): Boolean {
        val db = context?.getDatabaseFor(this) ?: return false

        val set = db.query(
            "SELECT guest_uid, certificate_number, holder_name, state, country, reason_code, expiry_date, created_date, updated_date FROM main.$tableName WHERE uid = ?",
            uid
        )
        if (set.next()) {
            guestUid = set.getString(0)
            certificateNumber = set.getString(1)
            holderName = set.getString(2)
            state = set.getString(3)
            country = set.getString(4)
            reasonCode = GIHAPI.ReasonCode.fromRawValue(set.getString(5))
            expiryDate = set.getDate(6)
            createdDate = set.getDate(7)
            updatedDate = set.getDate(8)
        }
        set.close()

        return true
    }

    /**
     * With delete set, only the row is removed and nothing is loaded. Otherwise ensureHydrated
     * runs first because the REPLACE sets all ten columns from the fields, and any field still
     * null is written as NULL.
     */
    override fun saveOrDelete(delete: Boolean) {
        val db = context?.getDatabaseFor(this) ?: return
        if (delete) {
            db.execute("DELETE FROM main.$tableName WHERE uid = ?", uid)
        } else {
            ensureHydrated()
            db.execute(
                "REPLACE INTO main.$tableName (uid, guest_uid, certificate_number, holder_name, state, country, reason_code, expiry_date, created_date, updated_date ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                uid,
                guestUid,
                certificateNumber,
                holderName,
                state,
                country,
                reasonCode?.rawValue,
                expiryDate,
                createdDate,
                updatedDate,
            )
        }
    }

    /**
     * A row counts as present when the uid lookup returns a non-null string.
     */
    override fun exists(db: SqliteDB, uid: String): Boolean {
        return db.queryString("SELECT uid FROM main.$tableName WHERE uid = ?", uid) != null
    }

    /**
     * Clears every row in the Local, App database, the same pair that scope and sources report.
     * tableExists is checked first so the DELETE never runs against a table that was never
     * created; WHERE 1 matches all rows.
     */
    override fun deleteAll() {
        context?.getDatabase(DataObjectSource.Local, DataObjectScope.App)?.run {
            if (tableExists(tableName)) {
                execute("DELETE FROM main.$tableName WHERE 1")
            }
        }
    }

    override val scope: DataObjectScope
        get() = DataObjectScope.App

    override val sources: List<DataObjectSource>
        get() = listOf(DataObjectSource.Local)

    /**
     * Builds a query that returns uids only. The filter keyword is matched exactly against
     * guest_uid, and only the Default sort adds ordering. For keyword "g1" and a Default sort, the
     * SQL is SELECT DISTINCT te.uid FROM main.guest_tax_exemption AS te WHERE te.guest_uid = ?
     * ORDER BY te.certificate_number, followed by the direction text, with params ["g1"]. Without
     * a database, an empty result set comes back.
     */
    override fun queryResultSet(filter: DataObjectFilter?, sort: DataObjectSort?): SqliteResultSet {
        val db = context?.getDatabaseFor(this) ?: return SqliteResultSet()
        val sqlParams = mutableListOf<String>()

        val sql = StringBuilder()
        sql.append("SELECT DISTINCT te.uid FROM main.$tableName AS te")

        val where = StringBuilder()
        val order = StringBuilder()

        // Choosing between WHERE and AND lets further conditions be appended after this one
        // without breaking the clause.
        filter?.keyword?.let {
            where.append(" WHERE".takeIf { where.isBlank() } ?: " AND")
            where.append(" te.guest_uid = ?")
            sqlParams.add(it)
        }

        sort?.let {
            val direction = sort.direction.toSql()
            when (sort.name) {
                DataObjectSort.SortName.Default,
                -> {
                    order.append(" ORDER BY te.certificate_number $direction")
                }
                else -> {
                    // unsupported sort names leave the order unchanged
                    "$sort is not supported"
                }
            }
        }

        // WHERE must come before ORDER BY, so the two builders are joined in this order.
        sql.append(where).append(order)

        return db.query(sql.toString(), sqlParams)
    }
}
