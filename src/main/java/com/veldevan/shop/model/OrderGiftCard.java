/*
 * Keeps one gift card applied to an order as a row in the local order_gift_card table. Fields are
 * loaded lazily through ensureHydrated before reads and writes, and saved through persist. When
 * the card is linked to a profile gift card by uid, the code, balance, last four digits and
 * available amount come from that card instead of local fields. Update methods compare incoming
 * values with stored ones and persist when anything differs. They notify listeners of this card
 * and its order only when card data changes, not for bookkeeping fields. Local edits through
 * syncFromProfile and setRemoved clear synced and requeue a payment-method sync action.
 */
package com.veldevan.shop.model;

import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.gateway.TextUtils2;

import com.veldevan.kernel.Currency;
import com.veldevan.kernel.Logger;
import com.veldevan.kernel.SqliteDB;
import com.veldevan.kernel.SqliteResultSet;
import com.veldevan.kernel.StringUtil;
import com.veldevan.shop.network.AuthAction;
import com.veldevan.shop.util.CallingContext;
import com.veldevan.shop.util.FormattingUtils;
import com.okta.commons.lang.Collections;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;

public class OrderGiftCard extends DataObject implements IGiftCard {
  private static final String TAG = OrderGiftCard.class.getSimpleName();

  private String orderUid;
  private String serverUid;
  private String profileGiftCardUid;
  private String cardNumber;
  private String cardVerificationValue;
  private String lastFourDigits;
  private Currency amountAvailable;
  private Currency amount;
  /**
   * Soft-delete flag: the row stays in the table, and queryResultSet leaves it out only when the
   * filter's isTaxable is false.
   */
  private boolean removed = false;
  private Date timestamp;
  /**
   * False while local edits still need sending; set by the update methods and cleared by
   * syncFromProfile, setRemoved and resetServerState.
   */
  private boolean synced = false;

  protected OrderGiftCard(@Nullable ModelContext context, @NonNull final String uid) {
    super(context, uid);
  }

  @NonNull
  public static OrderGiftCard create(@Nullable DataObject bearer) {
    // Off the main thread the shared model context is still used, but an error is logged; callers
    // there should pass a bearer so the card takes the bearer's context.
    if ((bearer == null) && (Looper.getMainLooper().getThread() != Thread.currentThread())) {
      Logger.e(TAG, "Must provide context bearer when called off of main thread");
    }

    // Created with an empty uid; withOrderUid builds a card with a fresh random uid through
    // DataObjectKt.get.
    return new OrderGiftCard((bearer == null) ? Model.getInstance().getContext() : bearer.getContext(), "");
  }

  @Override
  @Nullable
  public String getCode() {
    ensureHydrated();

    final ProfileGiftCard profileGiftCard = getProfileGiftCard();

    // A linked profile card wins over the stored card number, so the number is only a fallback for
    // unlinked cards.
    return (profileGiftCard != null) ? profileGiftCard.getCode() : cardNumber;
  }

  @Override
  @Nullable
  public String getBalance() {
    final ProfileGiftCard profileGiftCard = getProfileGiftCard();

    // Without a linked profile card the stored cardVerificationValue is returned; syncFromProfile
    // fills that field from the profile card's balance.
    return (profileGiftCard != null)
      ? profileGiftCard.getBalance()
      : cardVerificationValue;
  }

  @Nullable
  public Currency getAmount() {
    ensureHydrated();

    return amount;
  }

  @Nullable
  public String getFormattedAmount() {
    ensureHydrated();

    if (amount == null) {
      return null;
    }

    final ProfileGiftCard profileGiftCard = getProfileGiftCard();

    // The amount is this order card's own; available amount and currency code come from the
    // profile card when linked, otherwise null is passed for both.
    return FormattingUtils.formatCurrencyWithOptions(
      amount,
      (profileGiftCard != null) ? profileGiftCard.getAmountAvailable() : null,
      (profileGiftCard != null) ? profileGiftCard.getCurrencyCode() : null,
      false);
  }

  @Nullable
  public Currency getAmountAvailable() {
    ensureHydrated();

    final ProfileGiftCard profileGiftCard = getProfileGiftCard();

    // A linked card's getCurrency value takes precedence over the locally stored available amount.
    return (profileGiftCard != null) ? profileGiftCard.getCurrency() : amountAvailable;
  }

  @NonNull
  public OrderGiftCard withOrderUid(@NonNull final String orderUid) {
    // Each call yields a new card under a random UUID, so two calls for the same order give two
    // distinct cards; only orderUid is set and nothing is persisted here.
    final OrderGiftCard giftCard = DataObjectKt.get(this, UUID.randomUUID().toString());

    giftCard.orderUid = orderUid;

    return giftCard;
  }

  public boolean isRemoved() {
    ensureHydrated();

    return removed;
  }

  @Nullable
  public String getLastFourDigits() {
    final ProfileGiftCard profileGiftCard = getProfileGiftCard();

    return (profileGiftCard != null) ? profileGiftCard.getLastFourDigits() : lastFourDigits;
  }

  @Nullable
  public Order getOrder() {
    // A new Order built from this card carries its context into the uid lookup; the result is null
    // when orderUid matches no order.
    final Order order = new Order(this);

    ensureHydrated();

    return DataObjectKt.findByUid(order, orderUid);
  }

  @Nullable
  public ProfileGiftCard getProfileGiftCard() {
    // Same lookup pattern as getOrder, using a ProfileGiftCard created from this card; null when
    // unlinked or not found.
    final ProfileGiftCard profileGiftCard = ProfileGiftCard.create(this);

    ensureHydrated();

    return DataObjectKt.findByUid(profileGiftCard, profileGiftCardUid);
  }

  @Nullable
  public String getProfileGiftCardUid() {
    ensureHydrated();

    return profileGiftCardUid;
  }

  @Nullable
  public String getServerUid() {
    ensureHydrated();

    return serverUid;
  }

  public boolean updateFields(
    @Nullable String serverUid,
    @Nullable String profileGiftCardUid,
    @Nullable String cardNumber,
    @Nullable String lastFourDigits,
    @Nullable Currency amountAvailable,
    @Nullable Currency amount,
    @NonNull String source,
    @NonNull List<ErrorState> errors,
    @Nullable Date timestamp,
    boolean synced,
    @Nullable CallingContext callingContext) {

    // Blank strings become null before comparison, so "" and a stored null count as equal and
    // never trigger a save.
    serverUid = StringUtil.emptyToNull(serverUid);
    profileGiftCardUid = StringUtil.emptyToNull(profileGiftCardUid);
    cardNumber = StringUtil.emptyToNull(cardNumber);
    lastFourDigits = StringUtil.emptyToNull(lastFourDigits);

    // Hydrate after normalising but before comparing, so comparisons run against stored values
    // rather than unloaded defaults.
    ensureHydrated();

    // Merged error states count as a data change, so new errors alone trigger persist and
    // notifications.
    boolean dataChanged = ErrorState.mergeStates(this, source, errors, callingContext);

    boolean needsSave = false;

    // Server uid, timestamp and synced are bookkeeping: a change here persists the row but does
    // not notify or affect the return value.
    if (!Objects.equals(this.serverUid, serverUid)) {
      this.serverUid = serverUid;
      needsSave = true;
    }

    if (!Objects.equals(this.profileGiftCardUid, profileGiftCardUid)) {
      this.profileGiftCardUid = profileGiftCardUid;
      dataChanged = true;
    }

    if (!Objects.equals(this.cardNumber, cardNumber)) {
      this.cardNumber = cardNumber;
      dataChanged = true;
    }

    if (!Objects.equals(this.lastFourDigits, lastFourDigits)) {
      this.lastFourDigits = lastFourDigits;
      dataChanged = true;
    }

    if (!Objects.equals(this.amountAvailable, amountAvailable)) {
      this.amountAvailable = amountAvailable;
      dataChanged = true;
    }

    if (!Objects.equals(this.amount, amount)) {
      this.amount = amount;
      dataChanged = true;
    }

    if (!Objects.equals(this.timestamp, timestamp)) {
      this.timestamp = timestamp;
      needsSave = true;
    }

    if (this.synced != synced) {
      this.synced = synced;
      needsSave = true;
    }

    if (needsSave || dataChanged) {
      persist();
    }

    // The owning order is notified too, when it can be found, after this card's own notification.
    if (dataChanged) {
      DataObjectStatus.notifyStatus(this, callingContext);

      Order order = getOrder();

      if (order != null) {
        DataObjectStatus.notifyStatus(order, callingContext);
      }
    }

    // True only when error states or a card field changed; a call that only flips synced from true
    // to false saves the row and returns false.
    return dataChanged;
  }

  /**
   * Narrower variant that touches only server uid, timestamp and synced, so it returns true only
   * when the merged error states changed.
   */
  public boolean updateServerFields(
    @Nullable String serverUid,
    @NonNull String source,
    @NonNull List<ErrorState> errors,
    @Nullable Date timestamp,
    boolean synced,
    @Nullable CallingContext callingContext) {

    serverUid = StringUtil.emptyToNull(serverUid);

    ensureHydrated();

    boolean dataChanged = ErrorState.mergeStates(this, source, errors, callingContext);

    boolean needsSave = false;

    if (!Objects.equals(this.serverUid, serverUid)) {
      this.serverUid = serverUid;
      needsSave = true;
    }

    if (!Objects.equals(this.timestamp, timestamp)) {
      this.timestamp = timestamp;
      needsSave = true;
    }

    if (this.synced != synced) {
      this.synced = synced;
      needsSave = true;
    }

    if (needsSave || dataChanged) {
      persist();
    }

    if (dataChanged) {
      DataObjectStatus.notifyStatus(this, callingContext);

      Order order = getOrder();

      if (order != null) {
        DataObjectStatus.notifyStatus(order, callingContext);
      }
    }

    return dataChanged;
  }

  @Nullable
  public Date getEarliestTimestamp() {
    ensureHydrated();

    ProfileGiftCard profileGiftCard = getProfileGiftCard();

    Date gcTimestamp = (profileGiftCard != null) ? profileGiftCard.getTimestamp() : null;

    Date earlier = null;

    // With both dates present, the one with the larger getTime value is returned; otherwise
    // whichever is non-null, or null when neither exists.
    if ((timestamp != null) && (gcTimestamp != null)) {
      earlier = timestamp.getTime() > gcTimestamp.getTime() ? timestamp : gcTimestamp;
    } else {
      earlier = (gcTimestamp != null) ? gcTimestamp : timestamp;
    }

    return earlier;
  }

  public void syncFromProfile(
    @NonNull ProfileGiftCard profileGiftCard,
    @Nullable CallingContext callingContext) {

    // Profile values are normalised before hydration, so blank strings compare equal to null.
    final String tempProfileGiftCardUid = StringUtil.emptyToNull(profileGiftCard.getUid());
    final String tempCardNumber = StringUtil.emptyToNull(profileGiftCard.getCode());
    final String tempCardVerificationValue = StringUtil.emptyToNull(profileGiftCard.getBalance());
    final String tempLastFourDigits = StringUtil.emptyToNull(profileGiftCard.getLastFourDigits());

    ensureHydrated();

    boolean dataChanged = false;

    if (!Objects.equals(profileGiftCardUid, tempProfileGiftCardUid)) {
      profileGiftCardUid = tempProfileGiftCardUid;
      dataChanged = true;
    }

    if (!Objects.equals(cardNumber, tempCardNumber)) {
      cardNumber = tempCardNumber;
      dataChanged = true;
    }

    if (!Objects.equals(cardVerificationValue, tempCardVerificationValue)) {
      cardVerificationValue = tempCardVerificationValue;
      dataChanged = true;
    }

    if (!Objects.equals(lastFourDigits, tempLastFourDigits)) {
      lastFourDigits = tempLastFourDigits;
      dataChanged = true;
    }

    // Any copied change also clears removed, stamps the time as now and marks the card unsynced
    // before saving.
    if (dataChanged) {
      removed = false;
      timestamp = new Date();
      synced = false;

      persist();

      DataObjectStatus.notifyStatus(this, callingContext);

      final Order order = getOrder();

      if (order != null) {
        DataObjectStatus.notifyStatus(order, callingContext);
      }

      // The sync action is created and requeued only when something changed, after the row is
      // saved and listeners are notified.
      final AuthAction authAction =
        new AuthAction(AuthAction.AuthActionType.ShoppingBagPaymentMethodSync, this, callingContext, null);

      authAction.requeue();
    }
  }

  public void setRemoved(boolean removed, @Nullable final CallingContext callingContext) {
    ensureHydrated();

    boolean dataChanged = false;

    if (this.removed != removed) {
      this.removed = removed;
      dataChanged = true;
    }

    // Setting the same value does nothing: no timestamp, save, notification or sync action.
    if (dataChanged) {
      timestamp = new Date();
      synced = false;

      persist();

      DataObjectStatus.notifyStatus(this, callingContext);

      final Order order = getOrder();

      if (order != null) {
        DataObjectStatus.notifyStatus(order, callingContext);
      }

      final AuthAction authAction =
        new AuthAction(AuthAction.AuthActionType.ShoppingBagPaymentMethodSync, this, callingContext, null);

      authAction.requeue();
    }
  }

  // Data Object SQLite

  @NonNull
  @Override
  public String getTableName() {
    return "order_gift_card";
  }

  @Override
  protected void deleteAll() {
    SqliteDB db = null;

    ModelContext context = getContext();
    LocalDB localDB = (context != null ? context.getLocalDB() : null);

    if (localDB != null) {
      db = localDB.getDb();
    }

    if (db != null) {
      // WHERE 1 matches every row, so this clears the gift cards of all orders, not just this one.
      db.execute("DELETE FROM order_gift_card WHERE 1");
    }
  }

  @Override
  @NonNull
  protected SqliteResultSet queryResultSet(@Nullable DataObjectFilter filter, @Nullable DataObjectSort sort) {
    SqliteDB db = null;

    ModelContext context = getContext();
    LocalDB localDB = (context != null ? context.getLocalDB() : null);

    if (localDB != null) {
      db = localDB.getDb();
    }

    if (db == null) {
      // Without a database an empty result set is returned instead of null, keeping the NonNull
      // contract.
      return new SqliteResultSet();
    }

    String filterStatement = "";
    String sortStatement = "";
    String joinStatement = "";

    // Arguments are bound positionally, so each must be added in the same order its placeholder is
    // appended.
    List<Object> args = new ArrayList<>();

    if (filter != null) {
      // The first filter starts the WHERE clause, and later ones prepend AND when text already
      // exists; yearCode and nameStartsWith together give " WHERE ogc.order_uid = ? AND
      // ogc.server_uid = ?" with args in that order.
      if (filter.yearCode != null) {
        filterStatement = TextUtils2.concatTwoStrings(filterStatement, " WHERE");
        filterStatement =
          TextUtils2.concatTwoStrings(filterStatement, " ogc.order_uid = ?");

        args.add(filter.yearCode);
      }

      if (filter.extendedCode != null) {
        filterStatement = TextUtils2
          .newBuilderWithString(filterStatement)
          .append((filterStatement.length() == 0) ? " WHERE" : " AND")
          .toString();
        filterStatement =
          TextUtils2.concatTwoStrings(filterStatement, " ogc.profile_gift_card_uid = ?");

        args.add(filter.extendedCode);
      }

      if (filter.nameStartsWith != null) {
        filterStatement = TextUtils2
          .newBuilderWithString(filterStatement)
          .append((filterStatement.length() == 0) ? " WHERE" : " AND")
          .toString();
        filterStatement =
          TextUtils2.concatTwoStrings(filterStatement, " ogc.server_uid = ?");

          args.add(filter.nameStartsWith);
      }

      if (filter.isGiftCard != null) {
        filterStatement = TextUtils2
          .newBuilderWithString(filterStatement)
          .append((filterStatement.length() == 0) ? " WHERE" : " AND")
          .toString();
        filterStatement = TextUtils2.concatTwoStrings(filterStatement, " ogc.synced = ?");

        args.add(filter.isGiftCard);
      }

      // When isTaxable is false, removed cards are excluded by binding false to ogc.removed.
      if (!filter.isTaxable) {
        filterStatement = TextUtils2
          .newBuilderWithString(filterStatement)
          .append((filterStatement.length() == 0) ? " WHERE" : " AND")
          .toString();
        filterStatement = TextUtils2.concatTwoStrings(filterStatement, " ogc.removed = ?");

        args.add(false);
      }
    }

    // With no sort given, rows are ordered by uid ascending.
    if (sort == null) {
      sort = new DataObjectSort(DataObjectSort.SortName.Default, DataObjectSort.SortDirection.ASCENDING);
    }

    final String direction = sort.getDirection().getRawValue();

    switch (sort.getName()) {
      case Default:
        sortStatement = TextUtils2.concatThreeStrings(sortStatement, " ORDER BY ogc.uid ", direction);

        break;

      case ByAmount:
        // Use the order gift card's available amount, falling back to the linked profile gift card's;
        // the outer join yields null there when no profile gift card matches.
        joinStatement = TextUtils2.concatTwoStrings(joinStatement, " LEFT JOIN profile_gift_card AS pgc ON ogc.profile_gift_card_uid = pgc.uid");

        sortStatement = TextUtils2.concatThreeStrings(sortStatement, " ORDER BY COALESCE ( ogc.amount_available, pgc.amount_available ) ", direction);

        break;

      default:
        // An unsupported sort name is logged and the query runs with no ORDER BY.
        Logger.e(this, sort + " is not supported");

        break;
    }

    // DISTINCT keeps one uid per card even if the join matches several profile rows.
    final String statement = TextUtils2.concatFourStrings(
      "SELECT DISTINCT ogc.uid FROM order_gift_card AS ogc",
      joinStatement,
      filterStatement,
      sortStatement);

    return db.rawQuery(statement, args);
  }

  @Override
  protected void saveOrDelete(boolean delete) {
    ensureHydrated();

    SqliteDB db = null;

    ModelContext context = getContext();
    LocalDB localDB = (context != null ? context.getLocalDB() : null);

    if (localDB != null) {
      db = localDB.getDb();
    }

    if (db == null) {
      return;
    }

    if (delete) {
      db.execute("DELETE FROM order_gift_card WHERE uid = ?", getUid());

      return;
    }

    // A missing timestamp is set to now on first save and kept on the object.
    if (timestamp == null) {
      timestamp = new Date();
    }

    final List<Object> args = new ArrayList<>();

    args.add(getUid());
    args.add(orderUid);
    args.add(serverUid);
    args.add(profileGiftCardUid);
    args.add(cardNumber);
    args.add(cardVerificationValue);
    args.add(lastFourDigits);
    // Currencies are stored as minor units, and hydrate reads them back with getCurrency.
    args.add((amountAvailable != null) ? amountAvailable.getMinorUnits() : null);
    args.add((amount != null) ? amount.getMinorUnits() : null);
    args.add(removed);
    args.add(timestamp);
    args.add(synced);

    // REPLACE inserts or overwrites by uid; the argument list above must follow this column order.
    db.execute("REPLACE INTO order_gift_card (uid, order_uid, server_uid, profile_gift_card_uid, card_number, " +
      "card_verification_value, last_four_digits, amount_available, amount, removed, timestamp, synced) " +
      "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", args);
  }

  @NonNull
  @Override
  protected DataObject createInstance(@Nullable ModelContext context, @NonNull String uid) {
    return new OrderGiftCard(context, uid);
  }

  @NonNull
  @Override
  public DataObjectScope getScope() {
    return DataObjectScope.Region;
  }

  @NotNull
  @Override
  public List<DataObjectSource> getSources() {
    // Only local storage backs this type.
    return Collections.toList(DataObjectSource.Local);
  }

  @Override
  protected boolean exists(@NotNull SqliteDB db, @NotNull String uid) {
    return db.queryString("SELECT uid FROM order_gift_card WHERE uid = ?", uid) != null;
  }

  @Override
  protected boolean hydrate() {
    SqliteDB db = null;

    ModelContext context = getContext();
    LocalDB localDB = (context != null ? context.getLocalDB() : null);

    if (localDB != null) {
      db = localDB.getDb();
    }

    if (db == null) {
      return false;
    }

    SqliteResultSet results =
      db.rawQuery("SELECT order_uid, server_uid, profile_gift_card_uid, " +
        "card_number, card_verification_value, last_four_digits, amount_available, amount, " +
        "removed, timestamp, synced FROM order_gift_card WHERE uid = ?", getUid());

    // If no row matches, fields keep their current values, yet true is still returned; false means
    // only that no database was available.
    if (results.next()) {
      orderUid = results.getString(0);
      serverUid = results.getString(1);
      profileGiftCardUid = results.getString(2);
      cardNumber = results.getString(3);
      cardVerificationValue = results.getString(4);
      lastFourDigits = results.getString(5);
      amountAvailable = results.getCurrency(6);
      amount = results.getCurrency(7);
      removed = results.getBoolean(8);
      timestamp = results.getDate(9);
      synced = results.getBoolean(10);
    }

    results.close();

    return true;
  }

  /** The server no longer holds this card: its server id goes, so the next sync sends it again. */
  public void resetServerState() {
    // Persists even when nothing changed, and sends no status notification or sync action.
    ensureHydrated();
    this.serverUid = null;
    this.synced = false;
    persist();
  }
}
