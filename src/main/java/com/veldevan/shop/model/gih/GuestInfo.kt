/*
 * Maps one guest profile row of the guest_info table in the app-scoped local database to in-memory
 * fields and back. Callers get instances from create, find uids through queryResultSet, load the
 * fields with hydrate, and write with saveOrDelete, which hydrates first and then replaces the
 * whole row. Enum fields are stored as their rawValue strings, and list fields as comma-joined
 * strings. hydrate reads columns by position, so its SELECT list, its read indexes, and the
 * REPLACE column list with its arguments must all stay in step. deleteAll clears the table without
 * loading any row.
 */
package com.veldevan.shop.model.gih

import com.veldevan.kernel.SqliteDB
import com.veldevan.kernel.SqliteResultSet
import com.veldevan.shop.model.DataObject
import com.veldevan.shop.model.DataObjectFilter
import com.veldevan.shop.model.DataObjectScope
import com.veldevan.shop.model.DataObjectSort
import com.veldevan.shop.model.DataObjectSource
import com.veldevan.shop.model.IGuest
import com.veldevan.shop.model.ModelContext
import com.veldevan.shop.network.gih.api.GIHAPI
import com.veldevan.shop.util.joinToString
import com.veldevan.shop.util.splitBy
import java.util.Date
import java.util.concurrent.Semaphore

class GuestInfo : DataObject, IGuest {
    override val tableName: String
        get() = "guest_info"

    override val scope: DataObjectScope
        get() = DataObjectScope.App

    override val sources: List<DataObjectSource>
        get() = listOf(DataObjectSource.Local)

    private var serverUid: String? = null

    private var firstName: String? = null
    private var middleName: String? = null
    private var lastName: String? = null
    private var gender: GIHAPI.Gender? = null
    private var birthDay: Int? = null
    private var birthMonth: Int? = null
    private var username: String? = null
    private var email: String? = null
    private var phoneNumber: String? = null
    private var phoneCountryCode: String? = null

    private var locale: GIHAPI.LocaleCode? = null
    private var preferredLanguage: GIHAPI.PreferredLanguage? = null
    private var preferredStore: String? = null

    /**
     * This list is never null: it starts empty, and hydrate sets it to an empty list when the
     * guest_type column is null. Each element is saved by its rawValue into the single
     * comma-separated guest_type column.
     */
    private var guestTypes: List<GIHAPI.GuestType> = mutableListOf()

    private var retailAddressLine1: String? = null
    private var retailAddressLine2: String? = null
    private var retailAddressCity: String? = null
    private var retailAddressState: String? = null
    private var retailAddressCountry: String? = null
    private var retailAddressPostalCode: String? = null

    private var employeeStartDate: Date? = null
    private var employeeEndDate: Date? = null
    private var employeeId: String? = null
    private var employeeTimeType: GIHAPI.EmployeeTimeType? = null
    private var employeeRegion: GIHAPI.Region? = null

    private var membershipStartDate: Date? = null
    private var membershipEndDate: Date? = null

    private var preferredPaymentMethod: GIHAPI.PaymentMethod? = null
    private var preferredShippingMethod: String? = null
    private var expressCheckout: Boolean? = null

    private var registrationSource: String? = null
    private var registrationRegion: GIHAPI.Region? = null
    private var registrationStore: String? = null

    private var fastTrackReturnsHold: Boolean? = null
    private var emailReceiptEnrollment: Boolean? = null

    private var createdDate: Date? = null
    private var updatedDate: Date? = null

    /**
     * This is non-null with a false default, unlike the other flags. hydrate overwrites it from
     * create_guest_profile only when a row is found.
     */
    private var createGuestProfile: Boolean = false
    /**
     * Unlike guestTypes, these id lists stay nullable. A null list is written as a null column
     * through the safe call in saveOrDelete, and a null column read back leaves it null. Otherwise
     * the ids are stored comma-joined, so an id containing a comma would not survive the round
     * trip.
     */
    private var addressIds: List<String>? = null
    private var loyaltyProgramIds: List<String>? = null
    private var crmPartyId: String? = null
    private var taxExemptionIds: List<String>? = null


    constructor(modelContext: ModelContext?, uid: String, source: DataObjectSource?) : super(modelContext, uid, source) {
        Semaphore(1)
    }

    constructor(contextBearer: DataObject?) : super(contextBearer) {
        Semaphore(1)
    }

    override fun create(context: ModelContext?, uid: String, source: DataObjectSource?): DataObject {
        return GuestInfo(context, uid, source)
    }

    /**
     * Builds a SELECT DISTINCT of uids. Each present filter value adds one condition, joined by
     * AND, and its value goes into parms in the same order as its placeholder. An optional ORDER
     * BY is appended after the WHERE text.
     */
    override fun queryResultSet(filter: DataObjectFilter?, sort: DataObjectSort?): SqliteResultSet {
        // Without a database this returns an empty result set rather than failing.
        val db = context?.getDatabaseFor(this) ?: return SqliteResultSet()
        val parms: MutableList<Any?> = mutableListOf()
        val sql = StringBuilder("SELECT DISTINCT g.uid FROM main.${tableName} AS g")
        val where = StringBuilder("")
        val sort_ = StringBuilder("")

//        filter
        filter?.nameStartsWith?.run { where.append(if (where.isNotEmpty()) " AND" else " WHERE").append(" g.server_uid = ?")
            parms.add(this) }
        // The url value is matched exactly against crm_party_id. For example, with nameStartsWith
        // "v1" and url "v2", the text becomes " WHERE g.server_uid = ? AND g.crm_party_id = ?"
        // with parms ["v1", "v2"].
        filter?.url?.run { where.append(if (where.isNotEmpty()) " AND" else " WHERE").append(" g.crm_party_id = ?")
            parms.add(this) }
        // The zone value is matched exactly against email.
        filter?.zone?.run { where.append(if (where.isNotEmpty()) " AND" else " WHERE").append(" g.email = ?")
            parms.add(this) }

//        sort
        sort?.run { val direction = sort.direction.value
            when(sort.name)
            {
                DataObjectSort.SortName.Date -> {
                    sort_.append(" ORDER BY first_name ${direction}, last_name ${direction}")
                }

                DataObjectSort.SortName.Name -> {
                    sort_.append(" ORDER BY first_name ${direction}, last_name ${direction}")
                }

                DataObjectSort.SortName.Uid, DataObjectSort.SortName.Id, DataObjectSort.SortName.State, DataObjectSort.SortName.Zone, DataObjectSort.SortName.Url -> "$sort is not supported"

                else -> {}
            }
        }

        // The WHERE text must come before the ORDER BY text for the statement to be valid SQL.
        sql.append(where)
        sql.append(sort_)
        return db.query(sql.toString(), parms)
    }

    override fun exists(db: SqliteDB, uid: String): Boolean {
        // A non-null result from queryString is taken to mean a row with this uid is present.
        return db.queryString(String.format("SELECT uid FROM main.%s WHERE uid = ?", tableName), uid) != null
    }

    /**
     * Loads every field from the row matching uid. It returns false only when no database is
     * available. It returns true whether or not a row matched, and when none matches the fields
     * keep their current values.
     */
    override fun hydrate(): Boolean {
        val db = context?.getDatabaseFor(this) ?: return false
        val sql = String.format("SELECT first_name, middle_name, last_name, gender, birth_day, birth_month, locale, preferred_language, " +
                "preferred_store, guest_type, username, email, phone_number, phone_country_code, retail_address_line1, retail_address_line2, retail_address_city, retail_address_state, retail_address_country, retail_address_postal_code, " +
                "employee_start_date, employee_end_date, employee_id, employee_time_type, employee_region, membership_start_date, membership_end_date, " +
                "preferred_payment_method, preferred_shipping_method, express_checkout, registration_source, registration_region, registration_store, " +
                "fast_track_returns_hold, email_receipt_enrollment, created_date, updated_date, create_guest_profile, server_uid, crm_party_id, " +
                "address_ids, loyalty_program_ids, tax_exemption_ids " +

                "FROM main.%s WHERE uid = ?", tableName)
        val rs: SqliteResultSet = db.query(sql, uid)

        if (rs.next()) {
            firstName = rs.getString(0)
            middleName = rs.getString(1)
            lastName = rs.getString(2)
            // Each enum column is decoded by scanning values() for a matching rawValue, so a null
            // or unrecognised string yields a null field.
            gender = rs.getString(3).let { value -> GIHAPI.Gender.values().firstOrNull { it.rawValue == value } }
            birthDay = rs.getInt(4)
            birthMonth = rs.getInt(5)
            locale = rs.getString(6).let { value ->
                GIHAPI.LocaleCode.values().firstOrNull { rawValueToCompare ->
                    rawValueToCompare.rawValue == value
                }
            }
            preferredLanguage = rs.getString(7).let { value ->
                GIHAPI.PreferredLanguage.values().firstOrNull { rawValueToCompare ->
                    rawValueToCompare.rawValue == value
                }
            }
            preferredStore = rs.getString(8)

            // Splits the comma-joined guest_type column and drops any value that matches no
            // GuestType. For example, if only "a" is a known rawValue, "a,zz" yields a one-element
            // list.
            guestTypes = rs.getString(9)?.
                splitBy(",")
                ?.mapNotNull { value -> GIHAPI.GuestType.values().firstOrNull { it.rawValue == value } }
                ?.toMutableList() ?: mutableListOf()

            username = rs.getString(10)
            email = rs.getString(11)
            phoneNumber = rs.getString(12)
            phoneCountryCode = rs.getString(13)
            retailAddressLine1 = rs.getString(14)
            retailAddressLine2 = rs.getString(15)
            retailAddressCity = rs.getString(16)
            retailAddressState = rs.getString(17)
            retailAddressCountry = rs.getString(18)
            retailAddressPostalCode = rs.getString(19)

            employeeStartDate = rs.getDate(20)
            employeeEndDate = rs.getDate(21)
            employeeId = rs.getString(22)
            employeeTimeType = rs.getString(23).let { value -> GIHAPI.EmployeeTimeType.values().firstOrNull { it.rawValue == value } }
            // The region columns are decoded through Region.fromRawValue rather than by scanning
            // values().
            employeeRegion = GIHAPI.Region.fromRawValue(rs.getString(24))

            membershipStartDate = rs.getDate(25)
            membershipEndDate = rs.getDate(26)

            preferredPaymentMethod = rs.getString(27).let { value -> GIHAPI.PaymentMethod.values().firstOrNull { it.rawValue == value } }
            preferredShippingMethod = rs.getString(28)
            expressCheckout = rs.getBoolean(29)

            registrationSource = rs.getString(30)
            registrationRegion = GIHAPI.Region.fromRawValue(rs.getString(31))
            registrationStore = rs.getString(32)

            fastTrackReturnsHold = rs.getBoolean(33)
            emailReceiptEnrollment = rs.getBoolean(34)

            createdDate = rs.getDate(35)
            updatedDate = rs.getDate(36)

            createGuestProfile = rs.getBoolean(37)
            serverUid = rs.getString(38)
            crmPartyId = rs.getString(39)

            // These are split back into plain strings with no validation, mirroring the comma join
            // in saveOrDelete.
            addressIds = rs.getString(40)?.splitBy(",")?.toMutableList()
            loyaltyProgramIds = rs.getString(41)?.splitBy(",")?.toMutableList()
            taxExemptionIds = rs.getString(42)?.splitBy(",")?.toMutableList()
        }
        // The result set is closed on both paths, whether or not a row was read.
        rs.close()
        return true
    }

    /**
     * When delete is true, this removes the row for uid. Otherwise it writes every field with
     * REPLACE INTO, which inserts or overwrites the whole row keyed by uid. It does nothing when
     * no database is available.
     */
    override fun saveOrDelete(delete: Boolean) {
        val db = context?.getDatabaseFor(this) ?: return
        if (delete) {
            db.execute(String.format("DELETE FROM main.%s WHERE uid = ?", tableName), uid)
        }
        else {
            // REPLACE rewrites every column from the in-memory fields, so the fields need to hold
            // the stored values before saving. Otherwise fields still at their initial values
            // would overwrite the stored columns.
            this.ensureHydrated()
            val sql = String.format("REPLACE INTO main.%s" +
                    " (uid, server_uid, " +
                    "first_name, middle_name, last_name, gender, birth_day, birth_month, locale, preferred_language, " +
                    "preferred_store, guest_type, username, email, phone_number, phone_country_code, " +
                    "retail_address_line1, retail_address_line2, retail_address_city, retail_address_state, retail_address_country, retail_address_postal_code, " +
                    "employee_start_date, employee_end_date, employee_id, employee_time_type, employee_region, " +
                    "membership_start_date, membership_end_date, preferred_payment_method, preferred_shipping_method, " +
                    "express_checkout, registration_source, registration_region, registration_store, fast_track_returns_hold, email_receipt_enrollment, " +
                    "created_date, updated_date, create_guest_profile, crm_party_id, address_ids, loyalty_program_ids, tax_exemption_ids) VALUES (?, ?, ?, ?, " +
                    "?, ?, ?, ?, ?, ?, " +
                    "?, ?, ?, ?, ?, ?, " +
                    "?, ?, ?, ?, ?, ?, " +
                    "?, ?, ?, ?, ?, " +
                    "?, ?, ?, ?, " +
                    "?, ?, ?, ?, ?, ?, " +
                    "?, ?, ?, ?, ?, ?, ?)", tableName)
            // The 44 arguments must follow the column list exactly. Enums are bound as rawValue,
            // or null when unset, and the lists are bound as comma-joined strings.
            db.execute(sql, uid, serverUid,
                firstName, middleName, lastName, gender?.rawValue, birthDay, birthMonth, locale?.rawValue, preferredLanguage?.rawValue,
                preferredStore,  guestTypes.map { it.rawValue }.joinToString(","), username, email, phoneNumber, phoneCountryCode,
                retailAddressLine1, retailAddressLine2, retailAddressCity, retailAddressState, retailAddressCountry, retailAddressPostalCode,
                employeeStartDate, employeeEndDate, employeeId, employeeTimeType?.rawValue, employeeRegion?.rawValue,
                membershipStartDate, membershipEndDate, preferredPaymentMethod?.rawValue, preferredShippingMethod,
                expressCheckout, registrationSource, registrationRegion?.rawValue, registrationStore, fastTrackReturnsHold, emailReceiptEnrollment,
                createdDate, updatedDate, createGuestProfile, crmPartyId, addressIds?.joinToString(","), loyaltyProgramIds?.joinToString(","), taxExemptionIds?.joinToString(",")
            )
        }
    }

    /**
     * This uses the Local/App database directly rather than getDatabaseFor(this), and it checks
     * tableExists first so that clearing a table that was never created does nothing. WHERE 1
     * matches every row.
     */
    override fun deleteAll() {
        val db = context?.getDatabase(DataObjectSource.Local, DataObjectScope.App)

        if (db != null && db.tableExists(tableName)) {
            db.execute(String.format("DELETE FROM main.%s WHERE 1", tableName))
        }
    }
}
