/*
 * Keeps one saved payment card, with its billing address fields, as a row of the local
 * profile_credit_card SQLite table and loads that row lazily. Each getter calls ensureHydrated
 * first, so the row is read on demand. The update methods then compare incoming values with the
 * loaded ones, persist only when something differed, and notify listeners outside the optional
 * semaphore. The primary-card choice lives in local preferences, not in the table. Verification
 * values are held only in memory. In masked mode only a masked card number reaches disk.
 */
package com.veldevan.shop.model

import com.veldevan.kernel.SqliteDB
import com.veldevan.kernel.SqliteResultSet
import com.veldevan.shop.Controller
import com.veldevan.shop.R
import com.veldevan.shop.network.AuthAction
import com.veldevan.shop.service.AnalyticsService
import com.veldevan.shop.util.CallingContext
import com.veldevan.shop.util.FormattingUtils
import com.veldevan.shop.util.isDifferent
import com.veldevan.shop.util.nullIfEmpty
import java.util.Date
import java.util.concurrent.Semaphore

/**
 * Also serves as its own DAO. createSchema, queryResultSet, exists and deleteAll act on the whole
 * table rather than on this card's fields.
 */
class ProfileCreditCard : DataObject, IProfileAddress, ICreditCard {

  constructor(contextBearer: DataObject?) : super(contextBearer)
  constructor(context: ModelContext?, uid: String, source: DataObjectSource?) : super(
    context,
    uid,
    source
  )

  /**
   * Compared by equality in queryResultSet through the filter's nameStartsWith slot, which is how
   * findByServerUid looks a card up.
   */
  private var serverUid: String? = null
  private var cardDescription: String? = null
  private var cardExpiryMonth: String? = null
  private var cardExpiryYear: String? = null
  var cardHolderName: String? = null
      private set
  private var _cardNumber: String? = null
  /**
   * Has no column in the schema, so it lives only in memory. Hydrating does not fill it, and
   * saveOrDelete does not write it. updateFromValues resets it to null whenever the card number
   * changes.
   */
  private var maskedCardNumber: String? = null
  private var _cardType: CreditCardType? = null
  /**
   * hydrate always resets this to null, and saveOrDelete writes null in its column. A value set
   * through updateDetails or setCardVerificationValue therefore lasts only as long as this
   * instance.
   */
  private var cardVerificationValue: String? = null
  private var cardVerified: Boolean = false
  private var profileAddressUid: String? = null
  private var _nickName: String? = null
  private var _firstName: String? = null
  private var _lastName: String? = null
  private var address1: String? = null
  private var address2: String? = null
  private var _city: String? = null
  private var _state: String? = null
  private var _countryCode: String? = null
  private var _postalCode: String? = null
  var phone: String? = null
      private set
  /**
   * Soft-delete flag. Rows with it set are left out of queryResultSet unless the filter's
   * isTaxable is true.
   */
  private var removed = false
  private var timestamp: Date? = null
  /**
   * Cleared by updateDetails, setRemoved and quarantine whenever local edits need pushing. The
   * server path sets it again through updateTimestamp or updateFromValues.
   */
  private var synced = false
  /**
   * Has a single permit, so the update methods run one at a time per instance when the config
   * switch is on. Getters never take it. java.util.concurrent.Semaphore is not reentrant, so code
   * holding the permit must not call another guarded method.
   */
  private val updateSemaphore = Semaphore(1)

  /**
   * Like the other getters, this hydrates first. If no row exists for the uid, the field keeps its
   * in-memory value.
   */
  fun getCardDescription(): String? {
    ensureHydrated()
    return this.cardDescription
  }

  override val cardNumber: String? get() {
    return this.cardVerificationValue
  }

  /**
   * In masked mode this returns the number held in memory from the last updateDetails, or null
   * after a fresh load. Otherwise it returns the stored column value.
   */
  fun getStoredCardNumber(): String? {
    ensureHydrated()
    return if (Config.instance.isCreditCardStoredLocallyMaskedEnabled()) {
      this.maskedCardNumber
    } else {
      this._cardNumber
    }
  }

  fun isCardVerified(): Boolean {
    ensureHydrated()
    return this.cardVerified
  }

  /**
   * Only one uid fits in this preference, so at most one card is primary at a time. The result is
   * null when there is no context, database or prefs.
   */
  fun getPrimaryCardUid(): String? {
    return context?.localDB?.prefs?.getPrimaryCreditCardUid()
  }

  fun getProfileAddress(): ProfileAddress? {
    val profileAddress = ProfileAddress.newProfileFromObject(this)
    ensureHydrated()
    return profileAddress.findByUid(this.profileAddressUid)
  }

  fun getProfileAddressUid(): String? {
    ensureHydrated()
    return this.profileAddressUid
  }

  fun getServerUid(): String? {
    ensureHydrated()
    return this.serverUid
  }

  fun getTimestamp(): Date? {
    ensureHydrated()
    return this.timestamp
  }

  /**
   * This is false when no preference is reachable, because a null never equals the card's uid.
   */
  fun isPrimary(): Boolean {
    return getPrimaryCardUid() == uid
  }

  fun isRemoved(): Boolean {
    ensureHydrated()
    return this.removed
  }

  override val cardType: CreditCardType? get() {
    ensureHydrated()
    return this._cardType
  }

  fun isSynced(): Boolean {
    ensureHydrated()
    return this.synced
  }

  override val scope: DataObjectScope get() {
    return DataObjectScope.Region
  }

  override val expiryDate: String? get() {
    ensureHydrated()
    return this.cardHolderName
  }

  override val city: String? get() {
    ensureHydrated()
    return this._city
  }

  override val countryCode: String? get() {
    ensureHydrated()
    return this._countryCode
  }

  override val firstName: String? get() {
    ensureHydrated()
    return this._firstName
  }

  override val lastName: String? get() {
    ensureHydrated()
    return this._lastName
  }

  override val nickName: String? get() {
    ensureHydrated()
    return this._nickName
  }

  override val postalCode: String? get() {
    ensureHydrated()
    return this._postalCode
  }

  override val state: String? get() {
    ensureHydrated()
    return this._state
  }

  override val sources: List<DataObjectSource> get() {
    return listOf(DataObjectSource.Local)
  }

  override val addressLine1: String? get() {
    ensureHydrated()
    return this.address1
  }

  override val addressLine2: String? get() {
    ensureHydrated()
    return this.address2
  }

  override val addressLine3: String? get() {
    ensureHydrated()
    return this.phone
  }

  /**
   * Builds a new instance bound to the given context, uid and source, for callers that only hold a
   * prototype object.
   */
  override fun create2(
    context: ModelContext?, uid: String, source: DataObjectSource?
  ): DataObject {
    return ProfileCreditCard(
      context,
      uid,
      source
    )
  }

  /**
   * Clears the primary preference before deleting every row, so the preference never points at a
   * card that no longer exists.
   */
  override fun deleteAll() {
    this.context?.localDB?.prefs?.saveOrClear(null, "primary_credit_card_uid")
    this.context?.getDatabaseFor(this)?.execute("DELETE FROM main." + "profile_credit_card" + " WHERE 1")
  }

  /**
   * Safe to run on every start. The table is created only if it is absent, the column is added
   * only if it is missing, and the last two statements are idempotent rewrites.
   */
  fun createSchema(db: SqliteDB) {
    if (!db.tableExists("profile_credit_card")) {
      db.execute(
        "CREATE TABLE " + "profile_credit_card" + " (uid TEXT PRIMARY KEY," + "server_uid TEXT DEFAULT NULL," + "card_description TEXT DEFAULT NULL," + "card_expiry_month TIME DEFAULT NULL," + "card_expiry_year TIME DEFAULT NULL," + "card_number TEXT DEFAULT NULL," + "card_type TEXT DEFAULT NULL," + "card_holder_name TEXT DEFAULT NULL," + "card_verification_value TEXT DEFAULT NULL," + "profile_address_uid TEXT DEFAULT NULL," + "nick_name TEXT DEFAULT NULL," + "first_name TEXT DEFAULT NULL," + "last_name TEXT DEFAULT NULL," + "address1 TEXT DEFAULT NULL," + "address2 TEXT DEFAULT NULL," + "city TEXT DEFAULT NULL," + "state TEXT DEFAULT NULL," + "country TEXT DEFAULT NULL," + "postal_code TEXT DEFAULT NULL," + "phone TEXT DEFAULT NULL," + "removed BOOLEAN DEFAULT 0," + "timestamp TIME DEFAULT NULL," + "synced BOOLEAN DEFAULT 0)"
      )
    }
    // Adds the verification flag to tables created before the column was part of the CREATE
    // statement.
    if (!db.hasColumn("card_verified", "profile_credit_card")) {
      db.execute("ALTER TABLE profile_credit_card ADD COLUMN card_verified BOOLEAN DEFAULT 0")
    }
    // Rewrites any stored card numbers once masked mode is on. The leading part before the last
    // four characters is replaced with the masked prefix.
    if (Config.instance.isCreditCardStoredLocallyMaskedEnabled() &&
      db.hasColumn("card_number", "profile_credit_card")
    ) {
      // The first bind is the replacement prefix. The second is the first character of masked
      // numbers, so rows that are already masked are skipped on later runs.
      val binds = mutableListOf<Any?>().apply {
        addToList("**** **** **** ")
        addToList("*")
      }
      db.execute(
        "UPDATE " + "profile_credit_card" + " SET card_number = replace( card_number, SUBSTR" + "(card_number , 0, length(card_number)-4), ? ) WHERE SUBSTR(card_number, 1, 1) != ?;",
        binds
      )
    }
    // card verification values are never kept on disk
    db.execute("UPDATE profile_credit_card SET card_verification_value = NULL")
  }

  /**
   * Reads the row by uid into the fields. The column positions must match the SELECT list, which
   * leaves out maskedCardNumber.
   */
  override fun hydrate(): Boolean {
    val db: SqliteDB = this.context?.getDatabaseFor(this) ?: return false
    val rs = db.rawQuery(
      ("SELECT server_uid, card_description, card_expiry_month, card_expiry_year, " + "card_holder_name, card_number, card_type, card_verification_value, " + "card_verified, profile_address_uid, nick_name, first_name, last_name, " + "address1, address2, city, state, country, postal_code, phone, removed, " + "timestamp, synced FROM main.profile_credit_card WHERE uid = ?"), this.uid
    )
    if (rs.next()) {
      this.serverUid = rs.getString(0)
      this.cardDescription = rs.getString(1)
      this.cardExpiryMonth = rs.getString(2)
      this.cardExpiryYear = rs.getString(3)
      this.cardHolderName = rs.getString(4)
      this._cardNumber = rs.getString(5)
      // A null column is passed as an empty string, so fromText never gets null.
      this._cardType = CreditCardType.fromText(rs.getString(6) ?: "")
      // Index 7 is selected but not read, so the verification value never comes back from disk.
      this.cardVerificationValue = null
      this.cardVerified = rs.getBoolean(8)
      this.profileAddressUid = rs.getString(9)
      this._nickName = rs.getString(10)
      this._firstName = rs.getString(11)
      this._lastName = rs.getString(12)
      this.address1 = rs.getString(13)
      this.address2 = rs.getString(14)
      this._city = rs.getString(15)
      this._state = rs.getString(16)
      this._countryCode = rs.getString(17)
      this._postalCode = rs.getString(18)
      this.phone = rs.getString(19)
      this.removed = rs.getBoolean(20)
      this.timestamp = rs.getDate(21)
      this.synced = rs.getBoolean(22)
    }
    rs.close()
    // Returns true even when no row matched. The fields then keep whatever they held before.
    return true
  }

  /**
   * Builds a card-uid query from the filter. Several of the filter's slots are reused here for
   * this table's own columns.
   */
  override fun queryResultSet(
    filter: DataObjectFilter?, sort: DataObjectSort?
  ): SqliteResultSet {

    // Without a database, callers get an empty result set instead of null.
    val db = this.context?.getDatabaseFor(this) ?: return SqliteResultSet()

    val binds = mutableListOf<Any?>()

    // The first condition appended starts with WHERE and each later one with AND. Conditions are
    // added in the same order as their binds.
    var sql = "SELECT DISTINCT pcc.uid FROM main." + "profile_credit_card" + " AS pcc"
    val criteria = StringBuilder("")
    val order = StringBuilder("")

    // A non-null unitOfMeasure limits the results to cards linked to that profile address uid.
    val region = filter?.unitOfMeasure
    if (region != null) {
      criteria.append(if (criteria.isBlank()) " WHERE" else " AND")
      criteria.append(" pcc.profile_address_uid = ?")
      binds.addToList(region)
    }

    val nameStartsWith = filter?.nameStartsWith
    if (nameStartsWith != null) {
      criteria.append(if (criteria.isBlank()) " WHERE" else " AND")
      criteria.append(" pcc.server_uid = ?")
      binds.addToList(nameStartsWith)
    }

    // A non-null isGiftCard is matched against the synced column.
    val synced = filter?.isGiftCard
    if (synced != null) {
      criteria.append(if (criteria.isBlank()) " WHERE" else " AND")
      criteria.append(" pcc.synced = ?")
      binds.addToList(synced)
    }

    // Removed cards are left out unless isTaxable is exactly true. A null filter or a null
    // isTaxable both leave them out.
    if (filter?.isTaxable != true) {
      criteria.append(if (criteria.isBlank()) " WHERE" else " AND")
      criteria.append(" pcc.removed = ?")
      binds.addToList(false)
    }

    // Sort ordinals 0 and 5 order by description, with uid as a stable tiebreak. Every other
    // ordinal adds no ORDER BY clause.
    if (sort != null) {
      val direction = sort.direction.value
      when (sort.name.ordinal) {
        0, 5 -> order.append(
          " ORDER BY pcc.card_description $direction, pcc.uid"
        )
        1, 2, 3, 4, 6 -> {
          "$sort is not supported"
        }
      }
    }

    sql += "$criteria$order"
    return db.rawQuery(sql, binds)
  }

  /**
   * Collects card errors, then checks the billing address. It merges the result into the "ui"
   * error namespace, replacing what that namespace held.
   */
  private fun validate(context: CallingContext?) {
    val errors = Validation.validateCreditCard(this, false, false, "ui", context, false)
    ensureHydrated()
    // A missing first address line becomes a field_missing error on billing_address. It is also
    // sent to analytics right away.
    if (this.address1.isNullOrEmpty()) {
      ErrorState(
        "ui",
        "field_missing",
        Controller.instance.getString(R.string.profile_required_address),
        "billing_address"
      ).let {
        errors.addToList(it)
        AnalyticsService.getInstance().logErrorStates(listOf(it), this, context)
      }
    } else {
      val address = getProfileAddress()
      // The linked address is validated only when it resolves and its country is supported.
      // Otherwise no address errors are added.
      if (address != null && address.isCountrySupported()) {
        val addressErrors = Validation.validateAddress(address, false, "ui", context, false)
        errors.addAll(addressErrors)
      }
    }
    ErrorState.mergeStates(this@ProfileCreditCard, "ui", errors, context)
  }

  /** Takes the card out of the synced set until the server's answer confirms it again. */
  fun quarantine() {
    ensureHydrated()
    synced = false
    persist()
  }

  /**
   * Removal also clears the primary preference when this card holds it. Otherwise the row is
   * upserted by uid with REPLACE.
   */
  override fun saveOrDelete(remove: Boolean) {
    ensureHydrated()

    val db = this.context?.getDatabaseFor(this) ?: return

    if (remove) {
      if (isPrimary()) {
        this.context?.localDB?.prefs?.saveOrClear(null, "primary_credit_card_uid")
      }
      db.execute("DELETE FROM main.profile_credit_card WHERE uid = ?", this.uid)
    } else {
      // A card saved for the first time gets the current time, so the timestamp column is never
      // null after a save.
      if (this.timestamp == null) {
        this.timestamp = Date()
      }
      // The ninth value is always null, which keeps the verification value off disk to match
      // createSchema.
      db.execute(
        "REPLACE INTO main." + "profile_credit_card" + " (uid, server_uid, card_description, card_expiry_month, " + "card_expiry_year, card_holder_name, card_number, card_type, card_verification_value, " + "card_verified, profile_address_uid, nick_name, first_name, " + "last_name, address1, address2, city, state, country, postal_code, phone, " + "removed, timestamp, synced) VALUES " + "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
        this.uid,
        this.serverUid,
        this.cardDescription,
        this.cardExpiryMonth,
        this.cardExpiryYear,
        this.cardHolderName,
        this._cardNumber,
        this._cardType?.text,
        null,
        this.cardVerified,
        this.profileAddressUid,
        this._nickName,
        this._firstName,
        this._lastName,
        this.address1,
        this.address2,
        this._city,
        this._state,
        this._countryCode,
        this._postalCode,
        this.phone,
        this.removed,
        this.timestamp,
        this.synced
      )
    }
  }

  /**
   * Looks only at whether a row with the uid exists, including soft-removed rows.
   */
  override fun exists(db: SqliteDB, uid: String): Boolean {
    return db.queryString(
      "SELECT uid FROM main." + "profile_credit_card" + " WHERE uid = ?",
      uid
    ) != null
  }

  override val tableName: String get() {
    return "profile_credit_card"
  }

  /**
   * Applies a sync result without touching card data. It merges the errors, records the server
   * timestamp and synced flag, and returns whether the error states changed.
   */
  fun updateTimestamp(
    errorNamespace: String,
    errors: List<ErrorState>,
    timestamp: Date?,
    synced: Boolean,
    context: CallingContext?
  ): Boolean {

    val semaphoresEnabled = Config.instance.isModelUpdateSemaphoresEnabled()
    if (semaphoresEnabled) {
      this.updateSemaphore.acquire()
    }

    ensureHydrated()
    // The merge result alone decides the return value and the notification. A changed timestamp or
    // synced flag only causes a persist.
    val hasChanges = ErrorState.mergeStates(this@ProfileCreditCard, errorNamespace, errors, context)

    var needsPersist = false

    // A null incoming timestamp on a card whose timestamp is already null still counts as a change
    // and forces a persist.
    if (this.timestamp == null || this.timestamp != timestamp) {
      this.timestamp = timestamp
      needsPersist = true
    }

    if (this.synced != synced) {
      this.synced = synced
      needsPersist = true
    }

    if (needsPersist || hasChanges) {
      persist()
    }

    // The permit is released before listeners are notified, so a listener that calls back into an
    // update method does not block on it.
    if (semaphoresEnabled) {
      this.updateSemaphore.release()
    }

    if (hasChanges) {
      DataObjectStatus.notifyStatus(this@ProfileCreditCard, context)
    }

    return hasChanges
  }

  /**
   * Applies a card as reported by the server. Field changes set hasChanges, which triggers
   * validation and a notification. Bookkeeping fields such as serverUid, nickName, timestamp and
   * synced only set needsPersist.
   */
  fun updateFromValues(
    serverUid: String,
    primary: Boolean,
    cardExpiryMonth: String?,
    cardExpiryYear: String?,
    cardHolderName: String?,
    cardNumber: String?,
    cardType: CreditCardType?,
    isVerified: Boolean,
    address: ProfileAddress?,
    cardVerificationValue: String?,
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
    context: CallingContext?
  ): Boolean {

    val semaphoresEnabled = Config.instance.isModelUpdateSemaphoresEnabled()
    if (semaphoresEnabled) {
      this.updateSemaphore.acquire()
    }

    ensureHydrated()
    var needsPersist = false
    var hasChanges = ErrorState.mergeStates(this@ProfileCreditCard, errorNamespace, errors, context)

    if (serverUid != this.serverUid) {
      this.serverUid = serverUid
      needsPersist = true
    }

    // Changing the primary flag counts as a change even though it is written to preferences and
    // not to the row.
    if (primary != isPrimary()) {
      if (primary) {
        this.context?.localDB?.prefs?.saveOrClear(uid, "primary_credit_card_uid")
      } else if (this.context?.localDB?.prefs?.getPrimaryCreditCardUid() == uid) {
        this.context?.localDB?.prefs?.saveOrClear(null, "primary_credit_card_uid")
      }
      hasChanges = true
    }

    // there is no description value here, the stored one is compared against itself
    if (this.cardDescription.isDifferent(this.cardDescription)) {
      this.cardDescription = this.cardDescription.nullIfEmpty()
      hasChanges = true
    }

    if (this.cardExpiryMonth.isDifferent(cardExpiryMonth)) {
      this.cardExpiryMonth = cardExpiryMonth.nullIfEmpty()
      hasChanges = true
    }

    if (this.cardExpiryYear.isDifferent(cardExpiryYear)) {
      this.cardExpiryYear = cardExpiryYear.nullIfEmpty()
      hasChanges = true
    }

    if (this.cardHolderName.isDifferent(cardHolderName)) {
      this.cardHolderName = cardHolderName.nullIfEmpty()
      hasChanges = true
    }

    // A new number from the server drops any masked number held in memory, so getStoredCardNumber
    // cannot show a stale entry.
    if (this._cardNumber.isDifferent(cardNumber)) {
      this._cardNumber = cardNumber.nullIfEmpty()
      this.maskedCardNumber = null
      hasChanges = true
    }

    if (this._cardType != cardType) {
      this._cardType = cardType
      hasChanges = true
    }

    if (this.cardVerified != isVerified) {
      this.cardVerified = isVerified
      hasChanges = true
    }

    if (this.profileAddressUid.isDifferent(address?.uid)) {
      this.profileAddressUid = address?.uid
      hasChanges = true
    }

    // server values carry no nick name, so a stored one is cleared
    val nickName: String? = null
    // This goes through needsPersist, so clearing a nick name is saved but does not trigger
    // validation or a notification.
    if (this._nickName.isDifferent(nickName)) {
      this._nickName = nickName.nullIfEmpty()
      needsPersist = true
    }

    if (this._firstName.isDifferent(firstName)) {
      this._firstName = firstName.nullIfEmpty()
      hasChanges = true
    }

    if (this._lastName.isDifferent(lastName)) {
      this._lastName = lastName.nullIfEmpty()
      hasChanges = true
    }

    if (this.address1.isDifferent(address1)) {
      this.address1 = address1.nullIfEmpty()
      hasChanges = true
    }

    if (this.address2.isDifferent(address2)) {
      this.address2 = address2.nullIfEmpty()
      hasChanges = true
    }

    if (this._city.isDifferent(city)) {
      this._city = city.nullIfEmpty()
      hasChanges = true
    }

    if (this._state.isDifferent(state)) {
      this._state = state.nullIfEmpty()
      hasChanges = true
    }

    if (this._countryCode.isDifferent(countryCode)) {
      this._countryCode = countryCode.nullIfEmpty()
      hasChanges = true
    }

    if (this._postalCode.isDifferent(postalCode)) {
      this._postalCode = postalCode.nullIfEmpty()
      hasChanges = true
    }

    if (this.phone.isDifferent(phone)) {
      this.phone = phone.nullIfEmpty()
      hasChanges = true
    }

    // Unlike updateTimestamp, a null timestamp here only counts as a change when the stored one is
    // not null.
    if (this.timestamp != timestamp) {
      this.timestamp = timestamp
      needsPersist = true
    }

    if (this.synced != synced) {
      this.synced = synced
      needsPersist = true
    }

    if (needsPersist || hasChanges) {
      persist()
    }

    // Validation runs after the persist and while the permit is still held, so its error states
    // apply to the saved values.
    if (hasChanges) {
      flagError()
      validate(context)
    }

    if (semaphoresEnabled) {
      this.updateSemaphore.release()
    }

    if (hasChanges) {
      DataObjectStatus.notifyStatus(this@ProfileCreditCard, context)
    }

    return hasChanges
  }

  /**
   * Applies user edits. Any change stamps the card with the current time, marks it unsynced,
   * validates and persists it, then notifies listeners and requeues a payment-method sync.
   */
  fun updateDetails(
    primary: Boolean,
    cardDescription: String?,
    cardExpiryMonth: String?,
    cardExpiryYear: String?,
    cardHolderName: String?,
    cardNumber: String?,
    cardType: CreditCardType?,
    cardVerificationValue: String?,
    address: ProfileAddress?,
    nickName: String?,
    firstName: String?,
    lastName: String?,
    address1: String?,
    address2: String?,
    city: String?,
    state: String?,
    countryCode: String?,
    postalCode: String?,
    phone: String?,
    context: CallingContext?
  ) {

    val semaphoresEnabled = Config.instance.isModelUpdateSemaphoresEnabled()
    if (semaphoresEnabled) {
      this.updateSemaphore.acquire()
    }

    ensureHydrated()
    var hasChanges = false

    // The primary switch needs prefs. Without them the method returns before comparing any other
    // field.
    if (primary != isPrimary()) {

      val prefs = this.context?.localDB?.prefs
      // The permit has to be released on this early return. Otherwise every later guarded call on
      // this card would block forever.
      if (prefs == null) {
        if (semaphoresEnabled) {
          this.updateSemaphore.release()
        }
        return
      }

      if (primary) {
        // The previous primary card is looked up before the preference is overwritten. Its
        // listeners are told it lost the flag.
        val previousPrimary = prefs.getPrimaryCreditCardUid()?.let {
          this.findByUid(it)
        }
        prefs.saveOrClear(uid, "primary_credit_card_uid")
        if (previousPrimary != null) {
          DataObjectStatus.notifyStatus(previousPrimary, context)
        }
      } else if (prefs.getPrimaryCreditCardUid() == uid) {
        prefs.saveOrClear(null, "primary_credit_card_uid")
      }

      hasChanges = true
    }

    if (this.cardDescription.isDifferent(cardDescription)) {
      this.cardDescription = cardDescription.nullIfEmpty()
      hasChanges = true
    }

    if (this.cardExpiryMonth.isDifferent(cardExpiryMonth)) {
      this.cardExpiryMonth = cardExpiryMonth.nullIfEmpty()
      hasChanges = true
    }

    if (this.cardExpiryYear.isDifferent(cardExpiryYear)) {
      this.cardExpiryYear = cardExpiryYear.nullIfEmpty()
      hasChanges = true
    }

    if (this.cardHolderName.isDifferent(cardHolderName)) {
      this.cardHolderName = cardHolderName.nullIfEmpty()
      hasChanges = true
    }

    // In masked mode the entered number is compared with the one held in memory. The stored column
    // then gets maskCardNumber of that same value, because getStoredCardNumber returns
    // maskedCardNumber at this point.
    if (Config.instance.isCreditCardStoredLocallyMaskedEnabled()) {
      if (this.maskedCardNumber.isDifferent(cardNumber)) {
        this.maskedCardNumber = cardNumber.nullIfEmpty()
        this._cardNumber = FormattingUtils.maskCardNumber(getStoredCardNumber())
        hasChanges = true
      }
    } else {
      if (this._cardNumber.isDifferent(cardNumber)) {
        this._cardNumber = cardNumber.nullIfEmpty()
        hasChanges = true
      }
    }

    if (this._cardType != cardType) {
      this._cardType = cardType
      hasChanges = true
    }

    if (this.cardVerificationValue.isDifferent(cardVerificationValue)) {
      this.cardVerificationValue = cardVerificationValue.nullIfEmpty()
      hasChanges = true
    }

    if (this.profileAddressUid.isDifferent(address?.uid)) {
      this.profileAddressUid = address?.uid
      hasChanges = true
    }

    if (this._nickName.isDifferent(nickName)) {
      this._nickName = nickName.nullIfEmpty()
      hasChanges = true
    }

    if (this._firstName.isDifferent(firstName)) {
      this._firstName = firstName.nullIfEmpty()
      hasChanges = true
    }

    if (this._lastName.isDifferent(lastName)) {
      this._lastName = lastName.nullIfEmpty()
      hasChanges = true
    }

    if (this.address1.isDifferent(address1)) {
      this.address1 = address1.nullIfEmpty()
      hasChanges = true
    }

    if (this.address2.isDifferent(address2)) {
      this.address2 = address2.nullIfEmpty()
      hasChanges = true
    }

    if (this._city.isDifferent(city)) {
      this._city = city.nullIfEmpty()
      hasChanges = true
    }

    if (this._state.isDifferent(state)) {
      this._state = state.nullIfEmpty()
      hasChanges = true
    }

    if (this._countryCode.isDifferent(countryCode)) {
      this._countryCode = countryCode.nullIfEmpty()
      hasChanges = true
    }

    if (this._postalCode.isDifferent(postalCode)) {
      this._postalCode = postalCode.nullIfEmpty()
      hasChanges = true
    }

    if (this.phone.isDifferent(phone)) {
      this.phone = phone.nullIfEmpty()
      hasChanges = true
    }

    // Stamping, validating and persisting happen together, so a saved edit is always marked
    // unsynced with a fresh time.
    if (hasChanges) {
      this.timestamp = Date()
      this.synced = false

      flagError()
      validate(context)
      persist()
    }

    if (semaphoresEnabled) {
      this.updateSemaphore.release()
    }

    if (hasChanges) {
      DataObjectStatus.notifyStatus(this@ProfileCreditCard, context)
      // Runs after the permit is released and only when something changed, so unchanged calls
      // queue no sync.
      AuthAction(
        AuthAction.AuthActionType.ProfilePaymentMethodSync, this@ProfileCreditCard, context, null
      ).requeue()
    }
  }

  /**
   * Changes only the in-memory value. Nothing is persisted and nothing is notified, since
   * saveOrDelete would write null anyway.
   */
  fun setCardVerificationValue(cardVerificationValue: String?) {
    val semaphoresEnabled = Config.instance.isModelUpdateSemaphoresEnabled()
    if (semaphoresEnabled) {
      this.updateSemaphore.acquire()
    }

    ensureHydrated()
    this.cardVerificationValue = cardVerificationValue

    if (semaphoresEnabled) {
      this.updateSemaphore.release()
    }
  }

  /**
   * Persists only when the flag actually changes. No notification is sent.
   */
  fun setCardVerified(verified: Boolean) {
    val semaphoresEnabled = Config.instance.isModelUpdateSemaphoresEnabled()
    if (semaphoresEnabled) {
      this.updateSemaphore.acquire()
    }

    ensureHydrated()

    if (this.cardVerified != verified) {
      this.cardVerified = verified
      persist()
    }

    if (semaphoresEnabled) {
      this.updateSemaphore.release()
    }
  }

  /**
   * Passes the card's own values back into updateDetails, so normally only the primary flag can
   * differ. If the linked address no longer resolves, its uid comes through as null and the link
   * is cleared as a change.
   */
  fun updateFromCurrent(primary: Boolean, context: CallingContext?) {
    ensureHydrated()

    updateDetails(
      primary,
      this.cardDescription,
      this.cardExpiryMonth,
      this.cardExpiryYear,
      this.cardHolderName,
      this.getStoredCardNumber(),
      this._cardType,
      this.cardVerificationValue,
      this.getProfileAddress(),
      this._nickName,
      this._firstName,
      this._lastName,
      this.address1,
      this.address2,
      this._city,
      this._state,
      this._countryCode,
      this._postalCode,
      this.phone,
      context
    )
  }

  /**
   * Soft-deletes or restores the card. A real change stamps the time, marks the card unsynced,
   * persists it, notifies listeners and queues a sync, just as updateDetails does.
   */
  fun setRemoved(value: Boolean, context: CallingContext?) {

    val semaphoresEnabled = Config.instance.isModelUpdateSemaphoresEnabled()
    if (semaphoresEnabled) {
      this.updateSemaphore.acquire()
    }

    ensureHydrated()
    var hasChanges = false

    if (this.removed != value) {
      this.removed = value
      hasChanges = true
    }

    if (hasChanges) {
      this.timestamp = Date()
      this.synced = false
      persist()
    }

    if (semaphoresEnabled) {
      this.updateSemaphore.release()
    }

    if (hasChanges) {
      DataObjectStatus.notifyStatus(this@ProfileCreditCard, context)
      AuthAction(
        AuthAction.AuthActionType.ProfilePaymentMethodSync, this@ProfileCreditCard, context, null
      ).requeue()
    }
  }

  /**
   * Reuses the filter's nameStartsWith slot, which queryResultSet matches against server_uid by
   * equality. It returns the first match, or null when the uid is null or nothing matches.
   */
  fun findByServerUid(uid: String?): ProfileCreditCard? {
    if (uid == null) {
      return null
    }
    return findAll<ProfileCreditCard>(DataObjectFilter().apply {
      this.nameStartsWith = uid
    }).firstOrNull() as ProfileCreditCard?
  }

  override val issuer: String? get() {
    ensureHydrated()
    return this.cardExpiryMonth
  }

  override val securityCode: String? get() {
    ensureHydrated()
    return this.cardExpiryYear
  }

  override val holderName: String? get() {
    ensureHydrated()

    // In masked mode a number just entered is held in memory (maskedCardNumber) until the sync has
    // tokenised it; only the masked form is stored.
    return if (Config.instance.isCreditCardStoredLocallyMaskedEnabled()) {
      this.maskedCardNumber ?: FormattingUtils.maskCardNumber(this._cardNumber)
    } else {
      this._cardNumber
    }
  }
}
