/*
 * Holds the signed-in shopper's profile: identity, names, contact details, employee and loyalty
 * data, terms acceptance and sync flags. It is stored as one row in the profile_info SQLite table,
 * with activities kept in a profile_info_activity child table. Most property getters call
 * ensureHydrated, so the first read loads the row through hydrate. The update methods run under a
 * one-permit semaphore. Each compares its arguments with the current values and stores changes,
 * then calls persist, which ends in saveOrDelete. After releasing the lock it notifies
 * DataObjectStatus, and updateName and updateDetails also requeue a ProfileInfoSync AuthAction.
 */
package com.veldevan.shop.model

import android.text.TextUtils
import com.google.android.gms.common.util.Hex
import com.veldevan.kernel.Crypto
import com.veldevan.kernel.SqliteDB
import com.veldevan.kernel.SqliteResultSet
import com.veldevan.shop.network.AuthAction
import com.veldevan.shop.util.CallingContext
import com.veldevan.shop.util.FormattingUtils
import com.veldevan.shop.util.equalsIgnoreBlank
import com.veldevan.shop.util.nullIfEmpty
import java.util.ArrayList
import java.util.Date
import java.util.Locale
import java.util.concurrent.Semaphore

class ProfileInfo : DataObject {
    /**
     * Fixed uid of the profile row. singleton() fetches it and exists() filters on it.
     */
    private val singletonUid = "__singular__"

    /**
     * Like most properties below, this getter calls ensureHydrated before returning its backing
     * field. Setters are private, so outside code can change values only through the update
     * methods, which hold the lock and persist.
     */
    var serverUid: String? = null
        get() {
            ensureHydrated()
            return field
        }
        private set

    var customerNumber: String? = null
        get() {
            ensureHydrated()
            return field
        }
        private set

    var subscriberKey: String? = null
        get() {
            ensureHydrated()
            return field
        }
        private set

    /**
     * Replaced as a whole list, never changed in place. hydrate always assigns it from the
     * activity child table, and saveOrDelete rewrites that table from it.
     */
    var activities: List<String> = ArrayList()
        get() {
            ensureHydrated()
            return field
        }
        private set

    var email: String? = null
        get() {
            ensureHydrated()
            return field
        }
        private set

    /**
     * No getter and no update method touch this. Only hydrate sets it, and saveOrDelete writes it
     * back, so a stored value survives every save.
     */
    private var eReceiptEmail: String? = null

    var phone: String? = null
        get() {
            ensureHydrated()
            return field
        }
        private set

    var membershipTier: MembershipTier? = null
        get() {
            ensureHydrated()
            return field
        }
        private set

    /**
     * Falls back to the login user name when the stored email is null or empty. The fallback is
     * used only if that name contains "@"; otherwise the stored email is returned as is, even when
     * empty.
     */
    val emailAddress: String?
        get() {
            ensureHydrated()
            if (TextUtils.isEmpty(email)) {
                // A throwaway Login AuthAction is built only to read its credentials; the !! means
                // a null credentials object throws here.
                val credentials = AuthAction(
                    AuthAction.AuthActionType.Login, this, null, null).credentials!!.userName
                if (credentials != null && credentials.contains("@")) {
                    return credentials
                }
            }
            return email
        }

    // raw name values, read without hydrating by hasName()
    private var firstNameValue: String? = null

    private var lastNameValue: String? = null

    var firstName: String?
        get() {
            ensureHydrated()
            return firstNameValue
        }
        private set(value) {
            firstNameValue = value
        }

    var lastName: String?
        get() {
            ensureHydrated()
            return lastNameValue
        }
        private set(value) {
            lastNameValue = value
        }

    /**
     * Hydrates through the firstName and lastName getters, then leaves the joining and any null
     * handling to FormattingUtils.formatFullName.
     */
    val fullName: String
        get() = FormattingUtils.formatFullName(firstName, lastName)

    var gender: Gender? = null
        get() {
            ensureHydrated()
            return field
        }
        private set

    /** True for full-time, part-time and contract employees. */
    val isEmployee: Boolean
        get() = employeeType != null && employeeType != EmployeeType.NotAnEmployee

    var employeeType: EmployeeType? = null
        get() {
            ensureHydrated()
            return field
        }
        private set

    var idvsLoyaltyType: IdvsLoyaltyType? = null
        get() {
            ensureHydrated()
            return field
        }
        private set

    var loyaltyId: String? = null
        get() {
            ensureHydrated()
            return field
        }
        private set

    var loyaltyPin: String? = null
        get() {
            ensureHydrated()
            return field
        }
        private set

    var loyaltyCardNumber: String? = null
        get() {
            ensureHydrated()
            return field
        }
        private set

    var loyaltyMemberId: String? = null
        get() {
            ensureHydrated()
            return field
        }
        private set

    var registrationDate: Date? = null
        get() {
            ensureHydrated()
            return field
        }
        private set

    var retentionPeriod: String? = null
        get() {
            ensureHydrated()
            return field
        }
        private set

    var acceptedTermsOfUseDate: Date? = null
        get() {
            ensureHydrated()
            return field
        }
        private set

    /**
     * Like eReceiptEmail, these are only loaded by hydrate and written back by saveOrDelete, so
     * they round-trip unchanged.
     */
    private var braSizeSupported = false

    private var braQuizVersion: String? = null

    /**
     * Raw field behind isGuest. updateProfile compares it directly, which is why it hydrates
     * before comparing.
     */
    private var guest = false

    var isVerified = false
        get() {
            ensureHydrated()
            return field
        }
        private set

    /**
     * Nullable on purpose: updateName compares it with != so null, true and false are three
     * distinct states. Its column is created with DEFAULT NULL.
     */
    private var syncedWithGih: Boolean? = null

    /**
     * Set only by updateDetails, with no public getter, and saved with the row.
     */
    private var createGuestProfile = false

    /**
     * Three-valued result: null when no terms are in effect yet, otherwise whether the profile
     * accepted them. Example: terms last updated yesterday and accepted last week gives false;
     * accepted today gives true.
     */
    val hasAcceptedCurrentTerms: Boolean?
        get() {
            val config = Config.instance
            val lastUpdatedTermsOfUse = config.lastUpdatedTermsOfUse
            // Returns null before hydrating when Config has no update date, or when that date is
            // now or later. So terms scheduled for the future are never reported as unaccepted.
            if (lastUpdatedTermsOfUse == null || Date().compareTo(lastUpdatedTermsOfUse) <= 0) {
                return null
            }
            ensureHydrated()
            val acceptedTermsOfUseDate = acceptedTermsOfUseDate
            return if (acceptedTermsOfUseDate == null) {
                false
            } else java.lang.Boolean.valueOf(
                acceptedTermsOfUseDate.compareTo(lastUpdatedTermsOfUse) >= 0
            )
        }

    /**
     * One-permit semaphore used as a mutex around every update method. It is not reentrant, so
     * code holding it must not call another update method on this object or it will block forever.
     */
    private val lock = Semaphore(1)

    var timestamp: Date? = null
        get() {
            ensureHydrated()
            return field
        }
        private set

    var isSynced = false
        get() {
            ensureHydrated()
            return field
        }
        private set

    var isWaitingForIdvs = false
        get() {
            ensureHydrated()
            return field
        }
        private set

    /**
     * Raw field behind isEnableVeldevanDiscount, read without hydrating by updateProfile and
     * saveOrDelete.
     */
    private var enableVeldevanDiscount = false
    val isEnableVeldevanDiscount: Boolean
        get() {
            ensureHydrated()
            return enableVeldevanDiscount
        }

    var isSweatCollectiveDiscountEnabled: Boolean = false
        get() {
            ensureHydrated()
            return field
        }
        private set

    val isGuest: Boolean
        get() {
            ensureHydrated()
            return guest
        }

    /**
     * Loaded and saved with the row; no method here changes it.
     */
    private var removed: Boolean = false

    /**
     * The profile is only ever read from the local database, so Local is the single source.
     */
    override val sources: List<DataObjectSource> get() {
        val result = ArrayList<DataObjectSource>()
        result.add(DataObjectSource.Local)
        return result
    }

    /**
     * Marks the object as region-scoped, a choice passed to DataObject code that is not part of
     * this class.
     */
    override val scope: DataObjectScope get() {
        return DataObjectScope.Region
    }

    constructor(ctx: ModelContext?, uid: String, src: DataObjectSource?) : super(ctx, uid, src)

    constructor(other: DataObject?) : super(other)

    /**
     * Runs name validation for firstName and lastName under the "ui" key. The resulting errors are
     * merged into this object's ErrorState under the same key, replacing earlier name errors
     * there.
     */
    private fun validateName2(ctx: CallingContext?) {
        val errors = com.veldevan.shop.model.Validation.validateNames(firstName, lastName, "ui", ctx, false)
        ErrorState.mergeStates(this, "ui", errors, ctx)
    }

    /**
     * Copies a full server profile into this object. Returns true when any field other than
     * timestamp and synced changed. A timestamp or synced-only change is saved to the database but
     * triggers no name validation, no notification and a false return. phone and
     * createGuestProfile are not touched here.
     */
    fun updateProfile(// top level details
        serverUid: String?, registrationDate: Date?, retentionPeriod: String?, customerNumber: String?, activities: List<String>, email: String?, enableVeldevanDiscount: Boolean, firstName: String?, gender: Gender?, guest: Boolean, lastName: String?, sweatCollectiveDiscountEnabled: Boolean, employeeType: EmployeeType?, timestamp: Date?, synced: Boolean, verified: Boolean,  // loyalty information
        loyaltyId: String?, loyaltyPin: String?, loyaltyCardNumber: String?, idvsLoyaltyType: IdvsLoyaltyType?, loyaltyMemberId: String?, waitingForIdvs: Boolean, membershipTier: MembershipTier?, ctx: CallingContext?
    ): Boolean {
        // changed drives validation, notification and the return value; syncStateChanged only
        // forces a save.
        var changed = false
        // timestamp and synced changes are only persisted
        var syncStateChanged = false
        // Held from before hydration until after persist, so a concurrent update cannot interleave
        // between compare and save.
        lock.acquire()
        // Hydrate under the lock before comparing. guest, enableVeldevanDiscount and
        // createGuestProfile are read as raw fields and would otherwise be compared against their
        // defaults.
        ensureHydrated()
        // Strings are compared with equalsIgnoreBlank and stored through nullIfEmpty; only a
        // difference reported by equalsIgnoreBlank counts as a change.
        if (!this.serverUid.equalsIgnoreBlank(serverUid)) {
            this.serverUid = serverUid.nullIfEmpty()
            changed = true
        }
        val rd = this.registrationDate
        // A change is a null versus non-null pair, or two dates with different instants; both null
        // is no change.
        if (registrationDate == null && rd != null || registrationDate != null && (rd == null || rd.compareTo(registrationDate) != 0)) {
            this.registrationDate = registrationDate
            changed = true
        }
        if (!this.retentionPeriod.equalsIgnoreBlank(retentionPeriod)) {
            this.retentionPeriod = retentionPeriod.nullIfEmpty()
            changed = true
        }
        if (!this.customerNumber.equalsIgnoreBlank(customerNumber)) {
            this.customerNumber = customerNumber.nullIfEmpty()
            changed = true
        }
        // List equality compares contents in order, so the same activities in a different order
        // count as a change.
        if (this.activities != activities) {
            this.activities = activities
            changed = true
        }
        if (!this.email.equalsIgnoreBlank(email)) {
            this.email = email.nullIfEmpty()
            changed = true
        }
        if (this.enableVeldevanDiscount != enableVeldevanDiscount) {
            this.enableVeldevanDiscount = enableVeldevanDiscount
            changed = true
        }
        if (!this.firstName.equalsIgnoreBlank(firstName)) {
            this.firstName = firstName.nullIfEmpty()
            changed = true
        }
        if (this.gender != gender) {
            this.gender = gender
            changed = true
        }
        if (this.guest != guest) {
            this.guest = guest
            changed = true
        }
        if (!this.lastName.equalsIgnoreBlank(lastName)) {
            this.lastName = lastName.nullIfEmpty()
            changed = true
        }
        if (this.isSweatCollectiveDiscountEnabled != sweatCollectiveDiscountEnabled) {
            this.isSweatCollectiveDiscountEnabled = sweatCollectiveDiscountEnabled
            changed = true
        }
        if (this.employeeType != employeeType) {
            this.employeeType = employeeType
            changed = true
        }
        val t = this.timestamp
        // A null timestamp argument never clears the stored one; only a non-null, different
        // instant replaces it.
        if (timestamp != null && (t == null || t.compareTo(timestamp) != 0)) {
            this.timestamp = timestamp
            syncStateChanged = true
        }
        if (this.isSynced != synced) {
            this.isSynced = synced
            syncStateChanged = true
        }
        if (this.isVerified != verified) {
            this.isVerified = verified
            changed = true
        }
        if (!this.loyaltyId.equalsIgnoreBlank(loyaltyId)) {
            this.loyaltyId = loyaltyId.nullIfEmpty()
            changed = true
        }
        if (!this.loyaltyPin.equalsIgnoreBlank(loyaltyPin)) {
            this.loyaltyPin = loyaltyPin.nullIfEmpty()
            changed = true
        }
        if (!this.loyaltyCardNumber.equalsIgnoreBlank(loyaltyCardNumber)) {
            this.loyaltyCardNumber = loyaltyCardNumber.nullIfEmpty()
            changed = true
        }
        if (this.idvsLoyaltyType != idvsLoyaltyType) {
            this.idvsLoyaltyType = idvsLoyaltyType
            changed = true
        }
        if (!this.loyaltyMemberId.equalsIgnoreBlank(loyaltyMemberId)) {
            this.loyaltyMemberId = loyaltyMemberId.nullIfEmpty()
            changed = true
        }
        if (this.isWaitingForIdvs != waitingForIdvs) {
            this.isWaitingForIdvs = waitingForIdvs
            changed = true
        }
        if (this.membershipTier != membershipTier) {
            this.membershipTier = membershipTier
            changed = true
        }
        // Saves when either kind of change occurred, before validation, so the row already holds
        // the new values.
        if (changed || syncStateChanged) {
            persist()
        }
        if (changed) {
            validateName2(ctx)
        }
        // Released before notifying, so status listeners that read or update this profile do not
        // block on the semaphore.
        lock.release()
        if (changed) {
            DataObjectStatus.notifyStatus(this, ctx)
        }
        return changed
    }

    /**
     * Despite the name, only subscriberKey is compared and stored. It does not touch the timestamp
     * or sync flag and queues no sync, unlike updateName and updateDetails.
     */
    fun updateCustomerNumber(subscriberKey: String?, ctx: CallingContext?): Boolean {
        var changed = false
        lock.acquire()
        ensureHydrated()
        if (!this.subscriberKey.equalsIgnoreBlank(subscriberKey)) {
            this.subscriberKey = subscriberKey.nullIfEmpty()
            changed = true
        }
        if (changed) {
            persist()
        }
        lock.release()
        if (changed) {
            DataObjectStatus.notifyStatus(this, ctx)
        }
        return changed
    }

    // returns whether a name is present at all
    fun hasName(): Boolean {
        // True only when both the first and last name are non-empty. It reads the raw fields
        // directly instead of going through the hydrating getters.
        return !TextUtils.isEmpty(firstNameValue) && !TextUtils.isEmpty(lastNameValue)
    }

    /**
     * Local name edit. When anything changes it validates names only if isGih is true. It stamps
     * the current time, marks the profile unsynced and saves, then after unlocking notifies and
     * queues a profile sync.
     */
    fun updateName(
        firstName: String?,
        lastName: String?,
        syncedWithGih: Boolean?,
        ctx: CallingContext?,
        isGih: Boolean
    ) {
        var changed = false
        lock.acquire()
        ensureHydrated()
        if (!this.firstName.equalsIgnoreBlank(firstName)) {
            this.firstName = firstName.nullIfEmpty()
            changed = true
        }
        if (!this.lastName.equalsIgnoreBlank(lastName)) {
            this.lastName = lastName.nullIfEmpty()
            changed = true
        }
        // Plain != so a switch between null and false counts as a change.
        if (this.syncedWithGih != syncedWithGih) {
            this.syncedWithGih = syncedWithGih
            changed = true
        }
        if (changed) {
            if (isGih) {
                validateName2(ctx)
            }
            // A fresh timestamp with isSynced false records that the local copy now differs from
            // what was last synced.
            timestamp = Date()
            isSynced = false
            persist()
        }
        lock.release()
        if (changed) {
            DataObjectStatus.notifyStatus(this, ctx)
            // Queued only after the lock is released and the row is saved, so the sync action
            // reads the updated profile.
            AuthAction(AuthAction.AuthActionType.ProfileInfoSync, this, ctx, null).requeue()
        }
    }

    /**
     * Records a new terms acceptance. Unlike updateName, this marks the profile unsynced but
     * queues no ProfileInfoSync action, so it relies on a later sync.
     */
    fun updateAcceptedTermsOfUseDate(acceptedTermsOfUseDate: Date, ctx: CallingContext?) {
        var changed = false
        lock.acquire()
        ensureHydrated()
        // Date equality compares instants, so re-sending the same acceptance time changes nothing
        // and saves nothing.
        if (this.acceptedTermsOfUseDate != acceptedTermsOfUseDate) {
            this.acceptedTermsOfUseDate = acceptedTermsOfUseDate
            changed = true
        }
        if (changed) {
            timestamp = Date()
            isSynced = false
            persist()
        }
        lock.release()
        if (changed) {
            DataObjectStatus.notifyStatus(this, ctx)
        }
    }

    /**
     * Local edit of the user-editable details, following the same lock, stamp, unsync, save,
     * notify and requeue sequence as updateName. Unlike updateProfile, it also covers phone and
     * createGuestProfile, and it does not touch server ids or loyalty numbers.
     */
    fun updateDetails(
        activities: List<String>,
        retentionPeriod: String?,
        email: String?,
        firstName: String?,
        gender: Gender?,
        idvsLoyaltyType: IdvsLoyaltyType?,
        lastName: String?,
        phone: String?,
        employeeType: EmployeeType?,
        sweatCollectiveDiscountEnabled: Boolean,
        createGuestProfile: Boolean,
        ctx: CallingContext?,
        isGih: Boolean
    ) {
        var changed = false
        lock.acquire()
        ensureHydrated()
        if (this.activities != activities) {
            this.activities = activities
            changed = true
        }
        if (!this.retentionPeriod.equalsIgnoreBlank(retentionPeriod)) {
            this.retentionPeriod = retentionPeriod.nullIfEmpty()
            changed = true
        }
        if (!this.email.equalsIgnoreBlank(email)) {
            this.email = email.nullIfEmpty()
            changed = true
        }
        if (!this.firstName.equalsIgnoreBlank(firstName)) {
            this.firstName = firstName.nullIfEmpty()
            changed = true
        }
        if (this.gender != gender) {
            this.gender = gender
            changed = true
        }
        if (this.idvsLoyaltyType != idvsLoyaltyType) {
            this.idvsLoyaltyType = idvsLoyaltyType
            changed = true
        }
        if (!this.lastName.equalsIgnoreBlank(lastName)) {
            this.lastName = lastName.nullIfEmpty()
            changed = true
        }
        if (!this.phone.equalsIgnoreBlank(phone)) {
            this.phone = phone.nullIfEmpty()
            changed = true
        }
        if (this.employeeType != employeeType) {
            this.employeeType = employeeType
            changed = true
        }
        if (this.isSweatCollectiveDiscountEnabled != sweatCollectiveDiscountEnabled) {
            this.isSweatCollectiveDiscountEnabled = sweatCollectiveDiscountEnabled
            changed = true
        }
        // This is the only method that changes createGuestProfile.
        if (this.createGuestProfile != createGuestProfile) {
            this.createGuestProfile = createGuestProfile
            changed = true
        }
        if (changed) {
            if (isGih) {
                validateName2(ctx)
            }
            timestamp = Date()
            isSynced = false
            persist()
        }
        lock.release()
        if (changed) {
            DataObjectStatus.notifyStatus(this, ctx)
            AuthAction(AuthAction.AuthActionType.ProfileInfoSync, this, ctx, null).requeue()
        }
    }

    /**
     * Empties both the profile table and its activity table. It does nothing when no database is
     * available for this object.
     */
    override fun deleteAll() {
        val db = context?.getDatabaseFor(this)
        if (db != null) {
            // WHERE 1 is always true in SQLite, so every row is deleted.
            db.execute("DELETE FROM main." + tableName + " WHERE 1")
            db.execute("DELETE FROM main." + tableName + "_activity WHERE 1")
        }
    }

    /**
     * True when a row with this uid exists; queryString returns null when no row matches.
     */
    override fun exists(db: SqliteDB, uid: String): Boolean {
        return db.queryString("SELECT uid FROM main." + tableName + " WHERE uid = ?",
            uid
        ) != null
    }

    /**
     * Loads the row for this uid into the backing fields. Returns true after both queries run.
     * When no row matches, the fields keep their values and activities becomes empty.
     */
    override fun hydrate(): Boolean {
        val temp: MutableList<String> = ArrayList()
        return try {
            // Without a database it returns false, but the finally block still runs and sets
            // activities to an empty list.
            val db = context?.getDatabaseFor(this) ?: return false
            var set = db.query("SELECT " +
                "server_uid, " +
                "customer_number, " +
                "email, " +
                "first_name, " +
                "gender, " +
                "guest, " +
                "last_name, " +
                "employee_type, " +
                "enable_veldevan_discount, " +
                "sweat_collective_discount_enabled, " +
                "create_guest_profile, " +
                "timestamp, " +
                "synced, " +
                "phone, " +
                "e_receipt_email, " +
                "bra_size_supported, " +
                "bra_quiz_version, " +
                "removed, " +
                "subscriber_key, " +
                "synced_with_gih, " +
                "idvs_loyalty_type, " +
                "waiting_for_idvs, " +
                "retention_period, " +
                "registration_date, " +
                "accepted_terms_of_use_date, " +
                "membership_tier " +
                "FROM main." + tableName + " WHERE uid = ?",
                uid
            )
            // Column indexes follow the SELECT list order; adding or moving a column means
            // shifting every index after it.
            if (set.next()) {
                serverUid = set.getString(0)
                customerNumber = set.getString(1)
                email = set.getString(2)
                firstName = set.getString(3)
                // A null gender column is passed to Gender.parse as an empty string rather than as
                // null.
                gender = Gender.parse(set.getString(4) ?: "")
                guest = set.getBoolean(5)
                lastName = set.getString(6)
                employeeType = EmployeeType.fromRawValue(set.getString(7))
                enableVeldevanDiscount = set.getBoolean(8)
                isSweatCollectiveDiscountEnabled = set.getBoolean(9)
                createGuestProfile = set.getBoolean(10)
                timestamp = set.getDate(11)
                isSynced = set.getBoolean(12)
                phone = set.getString(13)
                eReceiptEmail = set.getString(14)
                braSizeSupported = set.getBoolean(15)
                braQuizVersion = set.getString(16)
                removed = set.getBoolean(17)
                subscriberKey = set.getString(18)
                syncedWithGih = set.getBoolean(19)
                idvsLoyaltyType = IdvsLoyaltyType.findByRawValue(set.getString(20))
                isWaitingForIdvs = set.getBoolean(21)
                retentionPeriod = set.getString(22)
                registrationDate = set.getDate(23)
                acceptedTermsOfUseDate = set.getDate(24)
                val membershipTierValue = set.getString(25)
                // Linear match on rawValue; an unknown or null stored value leaves the tier null.
                membershipTier = null
                for (tier in MembershipTier.values()) {
                    if (tier.rawValue == membershipTierValue) {
                        membershipTier = tier
                        break
                    }
                }
            }
            set.close()
            // Child rows are joined by profile_info_uid; null activity values are skipped.
            set = db.query("SELECT activity FROM main." + tableName + "_activity WHERE profile_info_uid = ?",
                uid
            )
            while (set.next()) {
                val activity = set.getString(0)
                if (activity != null) {
                    addToList(temp, activity)
                }
            }
            set.close()
            true
        } finally {
            // Runs on every exit path, so activities always reflects only what this call read.
            activities = temp
        }
    }

    /**
     * Deletes or writes both the profile row and its activities. It does nothing without a
     * database.
     */
    override fun saveOrDelete(delete: Boolean) {
        val db = context?.getDatabaseFor(this) ?: return
        if (delete) {
            db.execute("DELETE FROM main." + tableName + " WHERE uid = ?",
                uid
            )
            db.execute(
                "DELETE FROM main." + tableName + "_activity WHERE profile_info_uid = ?",
                uid
            )
        } else {
            ensureHydrated()
            // The timestamp column is NOT NULL in the schema, so a missing timestamp is filled
            // with the current time before writing.
            if (timestamp == null) {
                timestamp = Date()
            }
            // REPLACE inserts or overwrites by the uid primary key. The 27 bound values must stay
            // in the same order as the column list.
            db.execute("REPLACE INTO main." + tableName + "(" +
                "uid, " +
                "server_uid, " +
                "customer_number, " +
                "email, " +
                "first_name, " +
                "gender, " +
                "guest, " +
                "last_name, " +
                "employee_type, " +
                "enable_veldevan_discount, " +
                "sweat_collective_discount_enabled, " +
                "create_guest_profile, " +
                "timestamp, " +
                "synced, " +
                "phone, " +
                "e_receipt_email, " +
                "bra_size_supported, " +
                "bra_quiz_version, " +
                "removed, " +
                "subscriber_key, " +
                "synced_with_gih, " +
                "idvs_loyalty_type, " +
                "waiting_for_idvs, " +
                "retention_period, " +
                "registration_date, " +
                "accepted_terms_of_use_date, " +
                "membership_tier" +
                ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                uid,
                serverUid,
                customerNumber,
                email,
                firstName,
                gender?.toString()?.lowercase(Locale.ROOT),
                guest,
                lastName,
                employeeType?.rawValue,
                enableVeldevanDiscount,
                isSweatCollectiveDiscountEnabled,
                createGuestProfile,
                timestamp,
                isSynced,
                phone,
                eReceiptEmail,
                braSizeSupported,
                braQuizVersion,
                removed,
                subscriberKey,
                syncedWithGih,
                idvsLoyaltyType?.getSubtypeValue(),
                isWaitingForIdvs,
                retentionPeriod,
                registrationDate,
                acceptedTermsOfUseDate,
                membershipTier?.rawValue
            )
            // Old activities are removed first, so activities dropped from the list disappear; the
            // unique index then absorbs duplicates in the list.
            db.execute(
                "DELETE FROM main." + tableName + "_activity WHERE profile_info_uid = ?",
                uid
            )
            for (activity in activities) {
                db.execute(
                    "REPLACE INTO main." + tableName + "_activity(profile_info_uid, activity) VALUES (?, ?)",
                    uid, activity
                )
            }
        }
    }

    override val tableName: String
        get() = "profile_info"

    /**
     * Factory the DataObject machinery uses to build a new ProfileInfo with the given context, uid
     * and source.
     */
    override fun create2(ctx: ModelContext?, uid: String, source: DataObjectSource?): DataObject {
        return ProfileInfo(ctx, uid, source)
    }

    /**
     * Selects every uid in the table; filter and sort are not applied. Without a database it
     * returns an empty SqliteResultSet.
     */
    override fun queryResultSet(
        filter: DataObjectFilter?,
        sort: DataObjectSort?
    ): SqliteResultSet {
        val db = context?.getDatabaseFor(this) ?: return SqliteResultSet()
        return db.query("SELECT DISTINCT pi.uid FROM main." + tableName + " AS pi")
    }

    /**
     * Looks up the profile stored under the fixed singletonUid through the DataObject get helper.
     */
    fun singleton(): ProfileInfo {
        return get(this, singletonUid)
    }

    /**
     * rawValue is the text stored in the employee_type column and matched when reading it back.
     */
    enum class EmployeeType(val rawValue: String) {
        FullTime("fulltimeEmployee"),
        PartTime("parttimeEmployee"),
        Contract("contractEmployee"),
        NotAnEmployee("none");

        companion object {
            /**
             * Exact, case-sensitive match. Example: "parttimeEmployee" gives PartTime and "none"
             * gives NotAnEmployee, while null or "PartTime" gives null.
             */
            fun fromRawValue(rawValue: String?): EmployeeType? {
                for (type in values()) {
                    if (type.rawValue == rawValue) {
                        return type
                    }
                }
                return null
            }
        }
    }

    val emailHash: String?
        get() {
            ensureHydrated()
            return email?.trim()?.lowercase()?.let { email ->
                Crypto.digest2(email, Crypto.Algorithm.sha256)?.let {
                    Hex.bytesToStringUppercase(it)
                }
            }
        }

    /**
     * Looks up the Product communication subscription; a missing subscription counts as not
     * subscribed.
     */
    fun isProductEmailSubscribed(): Boolean {
        val subscription = ProfileEmailSubscription(this).findSubscription(CommunicationType.Product)
        return subscription?.subscribed ?: false
    }

    /**
     * Creates the tables on first run, then adds each later column only when hasColumn reports it
     * missing. Running it again on an up-to-date database changes nothing.
     */
    fun upgradeSchema(db: SqliteDB) {
        var q: String
        if (!db.tableExists(tableName)) {
            q = "CREATE TABLE " + tableName + " (" +
                "uid TEXT PRIMARY KEY," +
                "server_uid TEXT," +
                "email TEXT DEFAULT NULL," +
                "first_name TEXT DEFAULT NULL," +
                "gender TEXT DEFAULT NULL," +
                "guest BOOLEAN DEFAULT 0," +
                "last_name TEXT DEFAULT NULL," +
                "timestamp TIME NOT NULL," +
                "synced BOOLEAN DEFAULT 0" +
                ")"
            db.execute(q)

            // create the activity child table
            q = "CREATE TABLE " + tableName + "_activity (" +
                tableName + "_uid TEXT NOT NULL," +
                "activity TEXT NOT NULL" +
                ")"
            db.execute(q)
            // Prevents duplicate activity rows for one profile; the REPLACE writes in saveOrDelete
            // depend on it.
            q = "CREATE UNIQUE INDEX " + tableName + "_activity_unique " +
                "ON " + tableName + "_activity(profile_info_uid,activity)"
            db.execute(q)
        }
        val col: String = "enable_veldevan_discount"
        // Boolean columns are added with DEFAULT 0, so existing rows read back as false.
        if (!db.hasColumn(col, tableName)) {
            q = "ALTER TABLE " + tableName + " ADD COLUMN " + col + " BOOLEAN DEFAULT 0"
            db.execute(q)
        }
        val col2: String = "sweat_collective_discount_enabled"
        if (!db.hasColumn(col2, tableName)) {
            q = "ALTER TABLE " + tableName + " ADD COLUMN " + col2 + " BOOLEAN DEFAULT 0"
            db.execute(q)
        }
        val col3: String = "employee_type"
        if (!db.hasColumn(col3, tableName)) {
            q = "ALTER TABLE " + tableName + " ADD COLUMN " + col3 + " TEXT DEFAULT NULL"
            db.execute(q)
        }
        val col4: String = "create_guest_profile"
        if (!db.hasColumn(col4, tableName)) {
            q = "ALTER TABLE " + tableName + " ADD COLUMN " + col4 + " BOOLEAN DEFAULT 0"
            db.execute(q)
        }

        val col5: String = "removed"
        if (!db.hasColumn(col5, tableName)) {
            q = "ALTER TABLE $tableName ADD COLUMN $col5 BOOLEAN DEFAULT 0"
            db.execute(q)
        }
        val col6: String = "customer_number"
        if (!db.hasColumn(col6, tableName)) {
            q = "ALTER TABLE $tableName ADD COLUMN $col6 TEXT DEFAULT NULL"
            db.execute(q)
        }
        val col7: String = "phone"
        if (!db.hasColumn(col7, tableName)) {
            q = "ALTER TABLE $tableName ADD COLUMN $col7 TEXT DEFAULT NULL"
            db.execute(q)
        }
        val col8: String = "e_receipt_email"
        if (!db.hasColumn(col8, tableName)) {
            q = "ALTER TABLE $tableName ADD COLUMN $col8 TEXT DEFAULT NULL"
            db.execute(q)
        }
        val col9: String = "bra_size_supported"
        if (!db.hasColumn(col9, tableName)) {
            q = "ALTER TABLE $tableName ADD COLUMN $col9 BOOLEAN DEFAULT 0"
            db.execute(q)
            // Added in the same step as bra_size_supported, so it is created only when that column
            // was missing.
            q = "ALTER TABLE $tableName ADD COLUMN bra_quiz_version TEXT DEFAULT NULL"
            db.execute(q)
        }
        if (!db.hasColumn("subscriber_key", tableName)) {
            q = "ALTER TABLE $tableName ADD COLUMN subscriber_key TEXT DEFAULT NULL"
            db.execute(q)
        }
        val col10 = "synced_with_gih"
        if (!db.hasColumn(col10, tableName)) {
            // DEFAULT NULL, unlike the other booleans, matching the nullable syncedWithGih field.
            q = "ALTER TABLE $tableName ADD COLUMN $col10 BOOLEAN DEFAULT NULL"
            db.execute(q)
        }
        val col11: String = "idvs_loyalty_type"
        if (!db.hasColumn(col11, tableName)) {
            q = "ALTER TABLE $tableName ADD COLUMN $col11 TEXT DEFAULT NULL"
            db.execute(q)
        }
        val col12 = "waiting_for_idvs"
        if (!db.hasColumn(col12, tableName)) {
            q = "ALTER TABLE $tableName ADD COLUMN $col12 BOOLEAN DEFAULT 0"
            db.execute(q)
        }
        val col13: String = "retention_period"
        if (!db.hasColumn(col13, tableName)) {
            q = "ALTER TABLE $tableName ADD COLUMN $col13 TEXT DEFAULT NULL"
            db.execute(q)
        }
        val col14: String = "registration_date"
        if (!db.hasColumn(col14, tableName)) {
            q = "ALTER TABLE $tableName ADD COLUMN $col14 TEXT DEFAULT NULL"
            db.execute(q)
        }
        val col15: String = "accepted_terms_of_use_date"
        if (!db.hasColumn(col15, tableName)) {
            q = "ALTER TABLE $tableName ADD COLUMN $col15 TIME DEFAULT NULL"
            db.execute(q)
        }
        val col16 = "membership_tier"
        if (!db.hasColumn(col16, tableName)) {
            q = "ALTER TABLE $tableName ADD COLUMN $col16 TEXT DEFAULT NULL"
            db.execute(q)
        }
    }

    /**
     * Builds a filter on singletonUid through a copy-constructed ProfileInfo and reports whether
     * findAll returns at least one profile.
     */
    fun exists(): Boolean {
        val filter = DataObjectFilter()
        filter.nameStartsWith = singletonUid
        val profiles = ProfileInfo(this).findAll<ProfileInfo>(filter)
        return profiles.firstOrNull() != null
    }
}
