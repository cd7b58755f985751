/*
 * Stores, in a local SQLite table, the payment card chosen for an order. The card is held either
 * as its own copy of card and billing-address fields or as a link to a saved ProfileCreditCard,
 * and many accessors fall back to that linked card when the local field is null. Nearly every
 * accessor calls ensureHydrated first, directly or through getProfileCreditCard, so the row is
 * loaded before it is read. Changes arrive through updateDetails, updateBasic,
 * applyProfileCreditCard and the setters. Each compares new against old values and, on a change,
 * persists the row and notifies status listeners for this card and its Order;
 * applyProfileCreditCard and setRemoved can also requeue an AuthAction to sync the payment method.
 * Rows are written with REPLACE INTO keyed by uid, and queryResultSet returns the matching uids.
 */
package com.veldevan.shop.model

import android.os.Looper
import com.veldevan.kernel.Currency
import com.veldevan.kernel.Logger
import com.veldevan.kernel.SqliteDB
import com.veldevan.kernel.SqliteResultSet
import com.veldevan.kernel.StringUtil
import com.veldevan.shop.network.AuthAction
import com.veldevan.shop.util.CallingContext
import com.veldevan.shop.util.FormattingUtils
import com.veldevan.shop.util.nullIfEmpty
import com.okta.commons.lang.Collections
import java.util.ArrayList
import java.util.Date
import java.util.UUID
import kotlin.jvm.JvmStatic

/**
 * The constructor is private, so instances come from create, which gives an empty uid, or from
 * createInstance and get, which give a real uid.
 */
class OrderCreditCard private constructor(
    modelContext: ModelContext?,
    uid: String
) : DataObject(modelContext, uid), IProfileAddress, ICreditCard {
    companion object {
        private val TAG = OrderCreditCard::class.java.simpleName

        /**
         * Builds an instance with an empty uid that carries only a ModelContext, for use as the
         * receiver of createForOrder or as the context argument elsewhere. The context is the
         * given object's context, or Model.instance.context when the argument is null.
         */
        @JvmStatic
        fun create(dataObject: DataObject?): OrderCreditCard {
            // Off the main thread with no bearer, this only logs an error and still goes on to use
            // the global model context.
            if (dataObject == null && Looper.getMainLooper().thread != Thread.currentThread()) {
                Logger.e(TAG, "Must provide context bearer when called off of main thread")
            }
            val modelContext = if (dataObject == null) Model.instance.context else dataObject.context
            return OrderCreditCard(modelContext, "")
        }
    }

    private var orderUid: String? = null
    private var serverUid: String? = null
    private var profileCreditCardUid: String? = null
    private var cardDescription: String? = null
    private var cardExpiryMonth: String? = null
    private var cardExpiryYear: String? = null
    private var cardHolderName: String? = null
    private var _cardNumber: String? = null
    private var _cardType: CreditCardType? = null
    private var walletType: String? = null
    private var cardVerificationValue: String? = null
    private var cardVerified: Boolean? = null
    private var currency: Currency? = null
    private var _firstName: String? = null
    private var _lastName: String? = null
    var address1: String? = null
        private set
    var address2: String? = null
        private set
    private var _city: String? = null
    private var _state: String? = null
    private var _countryCode: String? = null
    private var _postalCode: String? = null
    var phone: String? = null
        private set
    private var removed = false
    private var timestamp: Date? = null
    private var synced = false

    /**
     * Gets the object for a fresh random uid through get(this, uid), so the new object shares this
     * bearer's context, then attaches the order uid. This method does not call persist itself, so
     * orderUid is held only in memory until a later update saves the row.
     */
    fun createForOrder(orderUid: String): OrderCreditCard {
        val uid = UUID.randomUUID().toString()
        val occ = get(this, uid)
        occ.orderUid = orderUid
        return occ
    }

    /**
     * Collects card errors under the "ui" namespace. When a linked profile card exists and its
     * address country is supported, that address's errors are added to the same list before
     * everything is merged onto this object.
     */
    private fun validate(action: CallingContext?) {
        val results = Validation.validateCreditCard(this, false, false, "ui", action, false)
        val profileCreditCard = getProfileCreditCard()
        val profileAddress = if (profileCreditCard != null) profileCreditCard.getProfileAddress() else null
        if (profileAddress != null && profileAddress.isCountrySupported()) {
            val addressResults = Validation.validateAddress(profileAddress, false, "ui", action, false)
            (results as ArrayList<ErrorState>).addAll(addressResults)
        }
        ErrorState.mergeStates(this, "ui", results, action)
    }

    /**
     * Returns whichever timestamp is newer, this row's or the linked profile card's. For example,
     * own 1000 ms and profile 2000 ms gives the profile's; a null profile timestamp gives this
     * row's; a null own timestamp leaves the profile's from the initial value.
     */
    val effectiveTimestamp: Date?
        get() {
            ensureHydrated()
            val profileCreditCard = getProfileCreditCard()
            val profileCreditCardTimestamp = profileCreditCard?.getTimestamp()
            var effectiveTimestamp: Date? = profileCreditCardTimestamp
            if (timestamp != null && profileCreditCardTimestamp != null) {
                effectiveTimestamp = if (timestamp!!.time > profileCreditCardTimestamp.time) timestamp else profileCreditCardTimestamp
            } else if (profileCreditCardTimestamp == null) {
                effectiveTimestamp = timestamp
            }
            return effectiveTimestamp
        }

    /**
     * Order(this) serves only as a lookup prototype carrying this object's context; findByUid
     * resolves orderUid against it, and the result may be null.
     */
    fun getOrder(): Order? {
        val order = Order(this)
        ensureHydrated()
        return findByUid(order, orderUid)
    }

    fun getServerUid(): String? {
        ensureHydrated()
        return serverUid
    }

    fun getProfileCreditCardUid(): String? {
        ensureHydrated()
        return profileCreditCardUid
    }

    /**
     * A non-null local flag wins. Otherwise the profile card's flag is used, and false when there
     * is no profile card. Example: local null and profile true gives true; local false and profile
     * true gives false.
     */
    fun isCardVerified(): Boolean {
        ensureHydrated()
        val profileCreditCard = getProfileCreditCard()
        val cached = profileCreditCard?.isCardVerified()
        return if (cardVerified != null) cardVerified!! else if (cached == null) false else cached
    }

    fun isRemoved(): Boolean {
        ensureHydrated()
        return removed
    }

    /** A wallet card is paid without a verification value. */
    fun isCardVerificationNumberOptional(): Boolean {
        ensureHydrated()
        return walletType != null
    }

    /** The server no longer holds this card: its server id goes, so the next sync sends it again. */
    fun resetServerState() {
        ensureHydrated()
        serverUid = null
        synced = false
        // Saved at once rather than waiting for the next update, so the cleared server id survives
        // a restart.
        persist()
    }

    // Synced only when the linked profile card (if any) is synced as well.
    fun isSynced(): Boolean {
        ensureHydrated()
        val profileCreditCard = getProfileCreditCard()
        return (profileCreditCard == null || profileCreditCard.isSynced()) && synced
    }

    fun getWalletType(): String? {
        ensureHydrated()
        return walletType
    }

    /**
     * Uses the same prototype lookup as getOrder. Every accessor that falls back to the profile
     * card repeats this lookup on each call.
     */
    fun getProfileCreditCard(): ProfileCreditCard? {
        val profileCreditCard = ProfileCreditCard(this)
        ensureHydrated()
        return findByUid(profileCreditCard, profileCreditCardUid)
    }

    /**
     * Applies a full snapshot of the card and returns true only when something visible changed:
     * errors, profile link, card or address fields, wallet type or currency. A changed server uid,
     * timestamp or synced flag forces a save but does not make the result true.
     */
    fun updateDetails(
        serverUid: String?,
        profileCreditCardUid: String?,
        cardDescription: String?,
        cardExpiryMonth: String?,
        cardExpiryYear: String?,
        cardHolderName: String?,
        cardNumber: String?,
        cardType: CreditCardType?,
        walletType: String?,
        currency: Currency?,
        firstName: String?,
        lastName: String?,
        address1: String?,
        address2: String?,
        city: String?,
        state: String?,
        countryCode: String?,
        postalCode: String?,
        phone: String?,
        errorNamespace: String,
        errors: List<ErrorState>,
        timestamp: Date?,
        synced: Boolean,
        action: CallingContext?
    ): Boolean {
        // Empty strings become null before comparing, so "" from the caller and a stored null
        // count as equal and do not mark a change. walletType and currency are compared as given.
        val byServer = serverUid.nullIfEmpty()
        val byProfile = profileCreditCardUid.nullIfEmpty()
        val byDescription = cardDescription.nullIfEmpty()
        val byExpiryMonth = cardExpiryMonth.nullIfEmpty()
        val byExpiryYear = cardExpiryYear.nullIfEmpty()
        val byHolder = cardHolderName.nullIfEmpty()
        val byNumber = cardNumber.nullIfEmpty()
        val byFirst = firstName.nullIfEmpty()
        val byLast = lastName.nullIfEmpty()
        val byAddress1 = address1.nullIfEmpty()
        val byAddress2 = address2.nullIfEmpty()
        val byCity = city.nullIfEmpty()
        val byState = state.nullIfEmpty()
        val byCountry = countryCode.nullIfEmpty()
        val byPostal = postalCode.nullIfEmpty()
        val byPhone = phone.nullIfEmpty()
        ensureHydrated()
        // The result starts as whether merging the errors under errorNamespace changed anything.
        var changed = ErrorState.mergeStates(this, errorNamespace, errors, action)
        var saveRequired = false
        // A new server uid is bookkeeping only, so it sets saveRequired instead of changed and
        // raises no status notification.
        if (this.serverUid != byServer) {
            this.serverUid = byServer
            saveRequired = true
        }
        if (this.profileCreditCardUid != byProfile) {
            this.profileCreditCardUid = byProfile
            changed = true
        }
        // Runs after profileCreditCardUid has been updated, so the branch follows the new link.
        // When the link resolves to no profile card, the local copies take the incoming values.
        if (getProfileCreditCard() == null) {
            if (this.cardDescription != byDescription) {
                this.cardDescription = byDescription
                changed = true
            }
            if (this.cardExpiryMonth != byExpiryMonth) {
                this.cardExpiryMonth = byExpiryMonth
                changed = true
            }
            if (this.cardExpiryYear != byExpiryYear) {
                this.cardExpiryYear = byExpiryYear
                changed = true
            }
            if (this.cardHolderName != byHolder) {
                this.cardHolderName = byHolder
                changed = true
            }
            if (this._cardNumber != byNumber) {
                this._cardNumber = byNumber
                changed = true
            }
            if (this._cardType != cardType) {
                this._cardType = cardType
                changed = true
            }
            if (this._firstName != byFirst) {
                this._firstName = byFirst
                changed = true
            }
            if (this._lastName != byLast) {
                this._lastName = byLast
                changed = true
            }
            if (this.address1 != byAddress1) {
                this.address1 = byAddress1
                changed = true
            }
            if (this.address2 != byAddress2) {
                this.address2 = byAddress2
                changed = true
            }
            if (this._city != byCity) {
                this._city = byCity
                changed = true
            }
            if (this._state != byState) {
                this._state = byState
                changed = true
            }
            if (this._countryCode != byCountry) {
                this._countryCode = byCountry
                changed = true
            }
            if (this._postalCode != byPostal) {
                this._postalCode = byPostal
                changed = true
            }
            if (this.phone != byPhone) {
                this.phone = byPhone
                changed = true
            }
        } else {
            if (this.cardDescription != null) {
                this.cardDescription = null
                changed = true
            }
            if (this.cardExpiryMonth != null) {
                this.cardExpiryMonth = null
                changed = true
            }
            if (this.cardExpiryYear != null) {
                this.cardExpiryYear = null
                changed = true
            }
            if (this.cardHolderName != null) {
                this.cardHolderName = null
                changed = true
            }
            if (this._cardNumber != null) {
                this._cardNumber = null
                changed = true
            }
            if (this._cardType != null) {
                this._cardType = null
                changed = true
            }
            if (this.cardVerificationValue != null) {
                this.cardVerificationValue = null
                changed = true
            }
            if (this._firstName != null) {
                this._firstName = null
                changed = true
            }
            if (this._lastName != null) {
                this._lastName = null
                changed = true
            }
            if (this.address1 != null) {
                this.address1 = null
                changed = true
            }
            if (this.address2 != null) {
                this.address2 = null
                changed = true
            }
            if (this._city != null) {
                this._city = null
                changed = true
            }
            if (this._state != null) {
                this._state = null
                changed = true
            }
            if (this._countryCode != null) {
                this._countryCode = null
                changed = true
            }
            if (this._postalCode != null) {
                this._postalCode = null
                changed = true
            }
            if (this.phone != null) {
                this.phone = null
                changed = true
            }
        }
        if (this.walletType != walletType) {
            this.walletType = walletType
            changed = true
        }
        if (this.currency != currency) {
            this.currency = currency
            changed = true
        }
        // Timestamp and synced changes only force a save, like the server uid.
        if (this.timestamp != timestamp) {
            this.timestamp = timestamp
            saveRequired = true
        }
        if (this.synced != synced) {
            this.synced = synced
            saveRequired = true
        }
        // Validation runs before persist, so the saved object and its error states reflect the new
        // values together.
        if (saveRequired || changed) {
            validate(action)
            persist()
        }
        // Status listeners hear only about visible changes, and the owning Order is notified as
        // well when it resolves.
        if (changed) {
            DataObjectStatus.notifyStatus(this, action)
            val order = getOrder()
            if (order != null) {
                DataObjectStatus.notifyStatus(order, action)
            }
        }
        return changed
    }

    /**
     * Updates only server bookkeeping and errors, with no validation. It returns true only when
     * the error merge changed something; a new server uid, timestamp or synced flag just persists.
     */
    fun updateBasic(
        serverUid: String?,
        errorNamespace: String,
        errors: List<ErrorState>,
        timestamp: Date?,
        synced: Boolean,
        action: CallingContext?
    ): Boolean {
        val byServer = StringUtil.emptyToNull(serverUid)
        ensureHydrated()
        var changed = ErrorState.mergeStates(this, errorNamespace, errors, action)
        // saveRequired starts true exactly when the server uid differs, and the later checks can
        // only add to it.
        var saveRequired = this.serverUid != byServer
        if (saveRequired) {
            this.serverUid = byServer
        }
        if (this.timestamp != timestamp) {
            this.timestamp = timestamp
            saveRequired = true
        }
        if (this.synced != synced) {
            this.synced = synced
            saveRequired = true
        }
        if (saveRequired || changed) {
            persist()
        }
        if (changed) {
            DataObjectStatus.notifyStatus(this, action)
            val order = getOrder()
            if (order != null) {
                DataObjectStatus.notifyStatus(order, action)
            }
        }
        return changed
    }

    /**
     * Links this order card to a saved profile card and clears every local card and address copy,
     * so reads fall through to the profile card. The verification value is the one field set from
     * the argument rather than cleared.
     */
    fun applyProfileCreditCard(
        profileCreditCard: ProfileCreditCard,
        cardVerificationValue: String?,
        action: CallingContext?,
        authRequired: Boolean
    ) {
        val profileUid = StringUtil.emptyToNull(profileCreditCard.uid)
        val verificationValue = StringUtil.emptyToNull(cardVerificationValue)
        ensureHydrated()
        var changed = false
        if (this.profileCreditCardUid != profileUid) {
            this.profileCreditCardUid = profileUid
            changed = true
        }
        if (this.cardDescription != null) {
            this.cardDescription = null
            changed = true
        }
        if (this.cardExpiryMonth != null) {
            this.cardExpiryMonth = null
            changed = true
        }
        if (this.cardExpiryYear != null) {
            this.cardExpiryYear = null
            changed = true
        }
        if (this.cardHolderName != null) {
            this.cardHolderName = null
            changed = true
        }
        if (this._cardNumber != null) {
            this._cardNumber = null
            changed = true
        }
        if (this._cardType != null) {
            this._cardType = null
            changed = true
        }
        if (this.cardVerificationValue != verificationValue) {
            this.cardVerificationValue = verificationValue
            changed = true
        }
        if (this._firstName != null) {
            this._firstName = null
            changed = true
        }
        if (this._lastName != null) {
            this._lastName = null
            changed = true
        }
        if (this.address1 != null) {
            this.address1 = null
            changed = true
        }
        if (this.address2 != null) {
            this.address2 = null
            changed = true
        }
        if (this._city != null) {
            this._city = null
            changed = true
        }
        if (this._state != null) {
            this._state = null
            changed = true
        }
        if (this._countryCode != null) {
            this._countryCode = null
            changed = true
        }
        if (this._postalCode != null) {
            this._postalCode = null
            changed = true
        }
        if (this.phone != null) {
            this.phone = null
            changed = true
        }
        // authRequired runs the whole refresh and sync even when nothing changed, for example to
        // re-authorise the same card.
        if (changed || authRequired) {
            // The card is marked as not removed, given a fresh timestamp and marked unsynced
            // before it is validated and saved, so the sync below sends the current state.
            removed = false
            timestamp = Date()
            synced = false
            flagError()
            validate(action)
            persist()
            DataObjectStatus.notifyStatus(this, action)
            val order = getOrder()
            if (order != null) {
                DataObjectStatus.notifyStatus(order, action)
            }
            // The sync is queued only on this path; updateDetails and updateBasic never queue one.
            AuthAction(
                AuthAction.AuthActionType.ShoppingBagPaymentMethodSync,
                this,
                action,
                null
            ).requeue()
        }
    }

    /**
     * Also re-runs validation when the value is unchanged but an error is still recorded for the
     * "card_verification_value" field, so entering the same value again can clear or refresh that
     * error. Unlike applyProfileCreditCard, an empty string is stored as given.
     */
    fun setCardVerificationValue(cardVerificationValue: String?, action: CallingContext?) {
        ensureHydrated()
        var changed = this.cardVerificationValue != cardVerificationValue
        if (changed) {
            this.cardVerificationValue = cardVerificationValue
        }
        var hasCvvError = false
        for (error in getErrors()) {
            if ("card_verification_value" == error.field) {
                hasCvvError = true
                break
            }
        }
        // Any refresh stamps a new time and marks the card unsynced before it is validated and
        // saved.
        if (changed || hasCvvError) {
            timestamp = Date()
            synced = false
            flagError()
            validate(action)
            persist()
            DataObjectStatus.notifyStatus(this, action)
            val order = getOrder()
            if (order != null) {
                DataObjectStatus.notifyStatus(order, action)
            }
        }
        // The current value is always copied to the linked profile card, whether or not it changed
        // here.
        val profileCreditCard = getProfileCreditCard()
        if (profileCreditCard != null) {
            profileCreditCard.setCardVerificationValue(this.cardVerificationValue)
        }
    }

    /**
     * Persists only when the flag actually flips, and leaves timestamp, synced and status
     * notifications untouched. The linked profile card is updated every time.
     */
    fun setCardVerified(verified: Boolean, action: CallingContext?) {
        ensureHydrated()
        if (cardVerified != verified) {
            cardVerified = verified
            persist()
        }
        val profileCreditCard = getProfileCreditCard()
        if (profileCreditCard != null) {
            profileCreditCard.setCardVerified(verified)
        }
    }

    /**
     * Returns true only when the removed flag flips. Setting the same value again does nothing,
     * and in that case no sync is queued even when authRequired is true, unlike
     * applyProfileCreditCard.
     */
    fun setRemoved(removed: Boolean, action: CallingContext?, authRequired: Boolean): Boolean {
        ensureHydrated()
        var changed = false
        if (this.removed != removed) {
            this.removed = removed
            changed = true
        }
        if (changed) {
            timestamp = Date()
            synced = false
            persist()
            DataObjectStatus.notifyStatus(this, action)
            val order = getOrder()
            if (order != null) {
                DataObjectStatus.notifyStatus(order, action)
            }
            if (authRequired) {
                AuthAction(
                    AuthAction.AuthActionType.ShoppingBagPaymentMethodSync,
                    this,
                    action,
                    null
                ).requeue()
            }
        }
        return changed
    }

    /**
     * A locally held first name wins; otherwise the linked profile card's value is used, or null
     * without one.
     */
    override val firstName: String? get() {
        ensureHydrated()
        val profileCreditCard = getProfileCreditCard()
        return if (_firstName != null) _firstName else profileCreditCard?.firstName
    }

    override val lastName: String? get() {
        ensureHydrated()
        val profileCreditCard = getProfileCreditCard()
        return if (_lastName != null) _lastName else profileCreditCard?.lastName
    }

    /**
     * Always comes from the linked profile card, since no nickname is stored locally.
     */
    override val nickName: String? get() {
        val profileCreditCard = getProfileCreditCard()
        return profileCreditCard?.nickName
    }

    override val addressLine1: String? get() {
        ensureHydrated()
        val profileCreditCard = getProfileCreditCard()
        return if (address1 != null) address1 else profileCreditCard?.addressLine1
    }

    override val addressLine2: String? get() {
        ensureHydrated()
        val profileCreditCard = getProfileCreditCard()
        return if (address2 != null) address2 else profileCreditCard?.addressLine2
    }

    override val addressLine3: String? get() {
        ensureHydrated()
        val profileCreditCard = getProfileCreditCard()
        return if (phone != null) phone else profileCreditCard?.addressLine3
    }

    override val city: String? get() {
        ensureHydrated()
        val profileCreditCard = getProfileCreditCard()
        return if (_city != null) _city else profileCreditCard?.city
    }

    override val state: String? get() {
        ensureHydrated()
        val profileCreditCard = getProfileCreditCard()
        return if (_state != null) _state else profileCreditCard?.state
    }

    override val countryCode: String? get() {
        ensureHydrated()
        val profileCreditCard = getProfileCreditCard()
        return if (_countryCode != null) _countryCode else profileCreditCard?.countryCode
    }

    override val postalCode: String? get() {
        ensureHydrated()
        val profileCreditCard = getProfileCreditCard()
        return if (_postalCode != null) _postalCode else profileCreditCard?.postalCode
    }

    override val expiryDate: String? get() {
        ensureHydrated()
        val profileCreditCard = getProfileCreditCard()
        return if (cardHolderName != null) cardHolderName else profileCreditCard?.expiryDate
    }

    override val holderName: String? get() {
        ensureHydrated()
        val profileCreditCard = getProfileCreditCard()
        return if (_cardNumber != null) _cardNumber else profileCreditCard?.holderName
    }

    override val securityCode: String? get() {
        ensureHydrated()
        val profileCreditCard = getProfileCreditCard()
        return if (cardExpiryYear != null) cardExpiryYear else profileCreditCard?.securityCode
    }

    override val issuer: String? get() {
        ensureHydrated()
        val profileCreditCard = getProfileCreditCard()
        return if (cardExpiryMonth != null) cardExpiryMonth else profileCreditCard?.issuer
    }

    override val cardNumber: String? get() {
        val profileCreditCard = getProfileCreditCard()
        return if (cardVerificationValue != null) cardVerificationValue else profileCreditCard?.cardNumber
    }

    /**
     * A local card type wins over the profile card's.
     */
    override val cardType: CreditCardType? get() {
        ensureHydrated()
        val profileCreditCard = getProfileCreditCard()
        return if (_cardType != null) _cardType else profileCreditCard?.cardType
    }

    /**
     * A local description wins; otherwise the profile card's description is used, or null when
     * there is no profile card.
     */
    fun getCardDescription(): String? {
        ensureHydrated()
        val profileCreditCard = getProfileCreditCard()
        return if (cardDescription != null) cardDescription else profileCreditCard?.getCardDescription()
    }

    /**
     * Marks these objects as existing only in the local store.
     */
    override val sources: MutableList<DataObjectSource> get() {
        return Collections.toList(DataObjectSource.Local)
    }

    /**
     * Removes every row of the table; "WHERE 1" matches all rows.
     */
    override fun deleteAll() {
        val db = context?.localDB?.db
        db?.execute("DELETE FROM $tableName WHERE 1")
    }

    override val scope: DataObjectScope
        get() = DataObjectScope.Region

    /**
     * Uses the stored currency when present, otherwise the owning order's amountDue. Returns null
     * when neither exists.
     */
    fun getCurrency(): Currency? {
        ensureHydrated()
        if (currency != null) {
            return currency
        }
        val order = getOrder() ?: return null
        return order.amountDue
    }

    /**
     * Returns null when the order cannot be found or no currency is available; otherwise the
     * amount is formatted with no extra options.
     */
    fun getFormattedAmount(): String? {
        val order = Order(this)
        ensureHydrated()
        if (findByUid(order, orderUid) == null) {
            return null
        }
        val currency: Currency? = getCurrency()
        return if (currency == null) {
            null
        } else {
            FormattingUtils.formatCurrencyWithOptions(currency, null, null, false)
        }
    }

    /**
     * A row exists exactly when the uid query returns a non-null string.
     */
    override fun exists(db: SqliteDB, uid: String): Boolean {
        val result = db.queryString(
            "SELECT uid FROM $tableName WHERE uid = ?",
            uid as Any
        )
        return result != null
    }

    override val tableName: String get() = "order_credit_card"

    /**
     * Safe to call repeatedly: the table is created only when absent, and each ALTER adds its
     * column only when the table lacks it.
     */
    fun createTable(db: SqliteDB) {
        if (!db.tableExists(tableName)) {
            db.execute(
                "CREATE TABLE $tableName (uid TEXT PRIMARY KEY," +
                    "order_uid TEXT NOT NULL," +
                    "server_uid TEXT DEFAULT NULL," +
                    "profile_credit_card_uid TEXT DEFAULT NULL," +
                    "card_description TEXT DEFAULT NULL," +
                    "card_expiry_month TIME DEFAULT NULL," +
                    "card_expiry_year TIME DEFAULT NULL," +
                    "card_number TEXT DEFAULT NULL," +
                    "card_type TEXT DEFAULT NULL," +
                    "wallet_type TEXT DEFAULT NULL," +
                    "card_holder_name TEXT DEFAULT NULL," +
                    "card_verification_value TEXT DEFAULT NULL," +
                    "card_verified BOOLEAN DEFAULT 0," +
                    "amount INTEGER DEFAULT NULL," +
                    "first_name TEXT DEFAULT NULL," +
                    "last_name TEXT DEFAULT NULL," +
                    "address1 TEXT DEFAULT NULL," +
                    "address2 TEXT DEFAULT NULL," +
                    "city TEXT DEFAULT NULL," +
                    "state TEXT DEFAULT NULL," +
                    "country TEXT DEFAULT NULL," +
                    "postal_code TEXT DEFAULT NULL," +
                    "phone TEXT DEFAULT NULL," +
                    "removed BOOLEAN DEFAULT 0," +
                    "timestamp TIME NOT NULL," +
                    "synced BOOLEAN DEFAULT 0)"
            )
        }
        if (!db.hasColumn("card_verified", tableName)) {
            db.execute("ALTER TABLE $tableName ADD COLUMN card_verified BOOLEAN DEFAULT 0")
        }
        if (!db.hasColumn("wallet_type", tableName)) {
            db.execute("ALTER TABLE $tableName ADD COLUMN wallet_type TEXT DEFAULT NULL")
        }
    }

    /**
     * Loads the row for this uid into the fields. The numeric indexes must follow the SELECT
     * column order, so adding a column means changing both together. Returns false only when there
     * is no database; when no row matches, the fields keep their current values and the result is
     * still true.
     */
    override fun hydrate(): Boolean {
        val db = context?.localDB?.db ?: return false
        val rs = db.query(
            "SELECT order_uid, server_uid, profile_credit_card_uid, " +
                "card_description, card_expiry_month, card_expiry_year, card_holder_name, " +
                "card_number, card_type, wallet_type, card_verification_value, " +
                "card_verified, amount, first_name, last_name, address1, address2, " +
                "city, state, country, postal_code, phone, removed, timestamp, synced " +
                "FROM $tableName WHERE uid = ?",
            uid as Any
        )
        if (rs.next()) {
            orderUid = rs.getString(0)
            serverUid = rs.getString(1)
            profileCreditCardUid = rs.getString(2)
            cardDescription = rs.getString(3)
            cardExpiryMonth = rs.getString(4)
            cardExpiryYear = rs.getString(5)
            cardHolderName = rs.getString(6)
            _cardNumber = rs.getString(7)
            _cardType = CreditCardType.fromText(rs.getString(8))
            walletType = rs.getString(9)
            cardVerificationValue = rs.getString(10)
            cardVerified = rs.getBoolean(11)
            currency = rs.getCurrency(12)
            _firstName = rs.getString(13)
            _lastName = rs.getString(14)
            address1 = rs.getString(15)
            address2 = rs.getString(16)
            _city = rs.getString(17)
            _state = rs.getString(18)
            _countryCode = rs.getString(19)
            _postalCode = rs.getString(20)
            phone = rs.getString(21)
            removed = rs.getBoolean(22)
            timestamp = rs.getDate(23)
            synced = rs.getBoolean(24)
        }
        // The result set is closed whether or not a row was found.
        rs.close()
        return true
    }

    /**
     * Deletes or upserts this object's row. Only the delete is wrapped in a try, so a failed
     * delete is logged and ignored while a failed save propagates to the caller.
     */
    override fun saveOrDelete(isDelete: Boolean) {
        ensureHydrated()
        val db = context?.localDB?.db ?: return
        if (isDelete) {
            try {
                db.execute("DELETE FROM $tableName WHERE uid = ?", uid as Any)
            } catch (e: Exception) {
                Logger.e(this, "Failed to delete", e)
            }
            return
        }
        // The timestamp column is NOT NULL, so a missing timestamp becomes the current time and is
        // kept on the object too.
        if (timestamp == null) {
            timestamp = Date()
        }
        // The card verification value is never persisted.
        val params = arrayListOf<Any?>(
            uid,
            orderUid,
            serverUid,
            profileCreditCardUid,
            cardDescription,
            cardExpiryMonth,
            cardExpiryYear,
            cardHolderName,
            _cardNumber,
            _cardType?.text,
            walletType,
            null,
            cardVerified,
            currency?.minorUnits,
            _firstName,
            _lastName,
            address1,
            address2,
            _city,
            _state,
            _countryCode,
            _postalCode,
            phone,
            removed,
            timestamp,
            synced
        )
        // The 26 params follow the column list one for one. REPLACE INTO swaps out any existing
        // row with the same uid, so one statement serves both insert and update.
        db.execute(
            "REPLACE INTO $tableName (uid, order_uid, server_uid, profile_credit_card_uid, " +
                "card_description, card_expiry_month, card_expiry_year, card_holder_name, " +
                "card_number, card_type, wallet_type, card_verification_value, card_verified, amount, " +
                "first_name, last_name, address1, address2, city, state, country, " +
                "postal_code, phone, removed, timestamp, synced) " +
                "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
            params
        )
    }

    /**
     * Lets the base class build instances of this type for uids it loads.
     */
    override fun createInstance(context: ModelContext?, uid: String): DataObject =
        OrderCreditCard(context, uid)

    /**
     * Builds the WHERE clause from whichever filter fields are set: the first adds " WHERE", each
     * later one " AND", and every value goes into args in the same order. For example, orderUid
     * "A" with isSynced true gives " WHERE occ.order_uid = ? AND occ.synced = ?" with args ["A",
     * true].
     */
    override fun queryResultSet(filter: DataObjectFilter?, sort: DataObjectSort?): SqliteResultSet {
        // Without a database, an empty result set is returned instead of failing.
        val db = context?.localDB?.db ?: return SqliteResultSet()
        val args = ArrayList<Any?>()
        var where = ""
        if (filter != null) {
            if (filter.orderUid != null) {
                where += (if (where.isEmpty()) " WHERE" else " AND") + " occ.order_uid = ?"
                args.add(filter.orderUid)
            }
            if (filter.profileCreditCardUid != null) {
                where += (if (where.isEmpty()) " WHERE" else " AND") +
                    " occ.profile_credit_card_uid = ?"
                args.add(filter.profileCreditCardUid)
            }
            if (filter.uidFromServer != null) {
                where += (if (where.isEmpty()) " WHERE" else " AND") + " occ.server_uid = ?"
                args.add(filter.uidFromServer)
            }
            if (filter.isSynced != null) {
                where += (if (where.isEmpty()) " WHERE" else " AND") + " occ.synced = ?"
                args.add(filter.isSynced)
            }
            if (!filter.isTaxable) {
                where += (if (where.isEmpty()) " WHERE" else " AND") + " occ.removed = ?"
                args.add(false)
            }
        }
        // Only uids are selected, ordered by uid so repeated queries list rows in a stable order;
        // a null filter selects every row.
        val sql = "SELECT DISTINCT occ.uid FROM " + tableName + " AS occ" + where + " ORDER BY" + " occ.uid"
        return db.query(sql, args)
    }
}
