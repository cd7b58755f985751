/*
 * Keeps one gift card from the user's profile in the local SQLite table profile_gift_card, keyed
 * by a client uid, with region scope and a local-only source. Every getter first calls
 * ensureHydrated, which loads the row through hydrate. Mutators compare normalised new values with
 * the current ones, and only on a change do they persist through saveOrDelete and notify status
 * listeners. Local edits also stamp the time, mark the card unsynced and requeue a
 * ProfileGiftCardSync action, while updateFields applies a batch of incoming values and error
 * states. queryResultSet turns a filter and sort into a uid query that hides removed cards by
 * default.
 */
package com.veldevan.shop.model;

import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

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

import org.jetbrains.annotations.NotNull;

public class ProfileGiftCard extends DataObject implements IGiftCard {

    private static final String TAG = ProfileGiftCard.class.getSimpleName();

    @Nullable
    private String amountAvailable;
    @Nullable
    private String serverUid;
    @Nullable
    private String cardNumber;
    @Nullable
    private String cardVerificationValue;
    @Nullable
    private String lastFourDigits;
    @Nullable
    private String currencyCode;
    /**
     * Persisted as its minor-unit count and rebuilt with getCurrency when the row is loaded.
     */
    @Nullable
    private Currency currency;
    /**
     * Removed cards stay in the table but are left out of default queries.
     */
    private boolean removed = false;
    /**
     * Cleared by every local edit in setCardDetails and setRemoved.
     */
    private boolean synced = false;

    @Nullable
    private Date timestamp;

    protected ProfileGiftCard(@Nullable ModelContext context, @NonNull String uid) {
        super(context, uid);
    }

    @NonNull
    public static ProfileGiftCard create(@Nullable DataObject contextBearer) {
        // Off the main thread, a null bearer only logs an error; creation still goes ahead with
        // the shared model's context.
        if (contextBearer == null && Looper.getMainLooper().getThread() != Thread.currentThread()) {
            Logger.e(TAG, "Must provide context bearer when called off of main thread");
        }
        // Built with an empty uid; withUid returns a card bound to a real client uid through
        // getRelated.
        return new ProfileGiftCard(contextBearer == null ? Model.getSharedInstance().getContext() : contextBearer.getContext(), "");
    }

    @Nullable
    public String getAmountAvailable() {
        ensureHydrated();
        return amountAvailable;
    }

    @Nullable
    public String getCurrencyCode() {
        ensureHydrated();
        return currencyCode;
    }

    @Nullable
    public String getFormattedAmount() {
        ensureHydrated();
        // Without a currency there is nothing to format, so null is returned even when an amount
        // is stored.
        if (this.currency == null) {
            return null;
        }
        ensureHydrated();
        Currency storedCurrency = this.currency;
        ensureHydrated();
        String str = this.amountAvailable;
        ensureHydrated();
        return FormattingUtils.formatCurrencyWithOptions(storedCurrency, str, currencyCode, false);
    }

    public boolean isRemoved() {
        ensureHydrated();
        return removed;
    }

    @Nullable
    public String getLastFourDigits() {
        ensureHydrated();
        return lastFourDigits;
    }

    public void createTableIfNeeded(@NonNull SqliteDB db) {
        if (!db.tableExists("profile_gift_card")) {
            // A freshly created table already has last_four_digits, so the ALTER below runs only
            // when an existing table lacks that column; both steps can repeat on every launch
            // without effect.
            db.execute("CREATE TABLE profile_gift_card (uid TEXT PRIMARY KEY,server_uid TEXT DEFAULT NULL,card_number TEXT DEFAULT NULL,card_verification_value TEXT DEFAULT NULL,last_four_digits TEXT DEFAULT NULL,amount_available INTEGER DEFAULT NULL,currency_code TEXT DEFAULT NULL,currency_symbol TEXT DEFAULT NULL,removed BOOLEAN DEFAULT 0,timestamp TIME DEFAULT NULL,synced BOOLEAN DEFAULT 0)");
        }
        if (!db.hasColumn("last_four_digits", "profile_gift_card")) {
            db.execute("ALTER TABLE profile_gift_card ADD COLUMN last_four_digits TEXT DEFAULT NULL");
        }
    }

    @Override
    @Nullable
    public String getBalance() {
        ensureHydrated();
        // Backed by the cardVerificationValue field, which setCardDetails fills from its second
        // argument.
        return this.cardVerificationValue;
    }

    @Override
    @Nullable
    public String getCode() {
        ensureHydrated();
        // Backed by the cardNumber field, which setCardDetails fills from its first argument.
        return this.cardNumber;
    }

    @Override
    @NotNull
    public DataObjectScope getScope() {
        return DataObjectScope.Region;
    }

    @Override
    @NotNull
    public List<DataObjectSource> getSources() {
        return Collections.toList(DataObjectSource.Local);
    }

    @Nullable
    public String getServerUid() {
        ensureHydrated();
        return serverUid;
    }

    /**
     * Returns true when the error states or any of serverUid, lastFourDigits, currency, amount or
     * currency code changed, and only then notifies listeners. Timestamp and synced changes save
     * the row but do not count toward the result. Empty strings become null first, so "" and null
     * compare as equal.
     */
    public boolean updateFields(@Nullable String uidToUse, @Nullable String cardNumberToUse, @NonNull String priorityToUse, @NonNull List<ErrorState> errorStates, @Nullable Currency currencyToUse, @Nullable String amountAvailableToUse, @Nullable String currencyCodeToUse, @Nullable Date timestampToUse, boolean isRemovedFromAccount, @Nullable CallingContext callingContext) {
        String lastFourDigitsValue = StringUtil.emptyToNull(cardNumberToUse);
        String amountAvailableValue = StringUtil.emptyToNull(amountAvailableToUse);
        String currencyCodeValue = StringUtil.emptyToNull(currencyCodeToUse);
        ensureHydrated();
        // The change flag starts from the error-state merge, so new errors alone are enough to
        // persist and notify.
        boolean mergeStates = ErrorState.mergeStates(this, priorityToUse, errorStates, callingContext);
        if (!Objects.equals(this.serverUid, uidToUse)) {
            this.serverUid = uidToUse;
            mergeStates = true;
        }
        if (!Objects.equals(this.lastFourDigits, lastFourDigitsValue)) {
            this.lastFourDigits = lastFourDigitsValue;
            mergeStates = true;
        }
        if (!Objects.equals(this.currency, currencyToUse)) {
            this.currency = currencyToUse;
            mergeStates = true;
        }
        if (!Objects.equals(this.amountAvailable, amountAvailableValue)) {
            this.amountAvailable = amountAvailableValue;
            mergeStates = true;
        }
        if (!Objects.equals(this.currencyCode, currencyCodeValue)) {
            this.currencyCode = currencyCodeValue;
            mergeStates = true;
        }
        boolean contentsChanged;
        // Example: with stored time T, an incoming null or T leaves contentsChanged false, while a
        // different time U replaces T and forces a save. A null therefore never clears the stored
        // time.
        if (timestampToUse == null || timestampToUse.equals(this.timestamp)) {
            contentsChanged = false;
        } else {
            this.timestamp = timestampToUse;
            contentsChanged = true;
        }
        // synced takes the isRemovedFromAccount value; a flip saves the row but, like the
        // timestamp, does not set the return value.
        if (this.synced != isRemovedFromAccount) {
            this.synced = isRemovedFromAccount;
            contentsChanged = true;
        }
        if (contentsChanged || mergeStates) {
            persist();
        }
        if (mergeStates) {
            DataObjectStatus.notifyStatus(this, callingContext);
        }
        return mergeStates;
    }

    @Override
    @NonNull
    public DataObject getRelated(@NonNull String str) {
        // The cast relies on the base lookup yielding a ProfileGiftCard for this class.
        return (ProfileGiftCard) super.getRelated(str);
    }

    @NonNull
    public ProfileGiftCard withUid(@NonNull String clientUid) {
        return (ProfileGiftCard) super.getRelated(clientUid);
    }

    @Nullable
    public Currency getCurrency() {
        ensureHydrated();
        return this.currency;
    }

    @Nullable
    public Date getTimestamp() {
        ensureHydrated();
        return this.timestamp;
    }

    /**
     * Empty strings become null before comparing, so entering the same values again, or "" in
     * place of null, does nothing. On a real change the order is: reset the timestamp and synced,
     * run flagError, merge UI validation under priority "ui", then persist, notify and requeue.
     * Listeners and the sync action therefore see the updated row.
     */
    public void setCardDetails(@Nullable String newCardNumber, @Nullable String newCardVerificationValue, @Nullable CallingContext callingContext) {
        String normalizedCardNumber = StringUtil.emptyToNull(newCardNumber);
        String normalizedCardVerificationValue = StringUtil.emptyToNull(newCardVerificationValue);
        ensureHydrated();
        boolean contentsChanged = false;
        if (!Objects.equals(this.cardNumber, normalizedCardNumber)) {
            this.cardNumber = normalizedCardNumber;
            contentsChanged = true;
        }
        if (!Objects.equals(this.cardVerificationValue, normalizedCardVerificationValue)) {
            this.cardVerificationValue = normalizedCardVerificationValue;
            contentsChanged = true;
        }
        if (contentsChanged) {
            this.timestamp = new Date();
            this.synced = false;
            flagError();
            ErrorState.mergeStates(this, "ui", Validation.validateGiftCard(this, "ui", callingContext, false), callingContext);
            persist();
            DataObjectStatus.notifyStatus(this, callingContext);
            new AuthAction(AuthAction.AuthActionType.ProfileGiftCardSync, this, callingContext, null).requeue();
        }
    }

    /**
     * Soft removal: the row stays and is only hidden by queryResultSet's default removed clause. A
     * change stamps the time, clears synced, saves, notifies and requeues a sync, while passing
     * the current value does nothing.
     */
    public void setRemoved(boolean isRemoved, @Nullable CallingContext callingContext) {
        ensureHydrated();
        boolean contentsChanged = false;
        if (this.removed != isRemoved) {
            this.removed = isRemoved;
            contentsChanged = true;
        }
        if (contentsChanged) {
            this.timestamp = new Date();
            this.synced = false;
            persist();
            DataObjectStatus.notifyStatus(this, callingContext);
            new AuthAction(AuthAction.AuthActionType.ProfileGiftCardSync, this, callingContext, null).requeue();
        }
    }

    @Override
    protected void deleteAll() {
        SqliteDB db = null;
        ModelContext context = getContext();
        LocalDB local = context != null ? context.getLocalDB() : null;
        if (local != null) {
            db = local.getDb();
        }
        if (db != null) {
            // WHERE 1 matches every row, emptying the table for all cards; without a local
            // database nothing happens.
            db.execute("DELETE FROM profile_gift_card WHERE 1");
        }
    }

    @Override
    protected boolean exists(@NotNull SqliteDB db, @NotNull String uid) {
        return db.queryString("SELECT uid FROM profile_gift_card WHERE uid = ?", uid) != null;
    }

    @Override
    protected boolean hydrate() {
        ModelContext context = getContext();
        LocalDB local = context != null ? context.getLocalDB() : null;
        SqliteDB db = local != null ? local.getDb() : null;
        // A missing context, local DB or handle all end here, with hydrate reporting failure.
        if (db == null) {
            return false;
        }
        SqliteResultSet rawQuery = db.rawQuery("SELECT server_uid, card_number, card_verification_value, last_four_digits, amount_available, currency_code, currency_symbol, removed, timestamp, synced FROM " + "profile_gift_card" + " WHERE uid = ?", getUid());
        // When no row exists the fields keep their defaults, yet true is still returned, so a new
        // card counts as loaded.
        if (rawQuery.next()) {
            this.serverUid = rawQuery.getString(0);
            this.cardNumber = rawQuery.getString(1);
            this.cardVerificationValue = rawQuery.getString(2);
            this.lastFourDigits = rawQuery.getString(3);
            // Positions follow the SELECT list: position 4 (amount_available) holds the currency,
            // 5 (currency_code) the amount, and 6 (currency_symbol) the code, matching how
            // saveOrDelete binds them.
            this.currency = rawQuery.getCurrency(4);
            this.amountAvailable = rawQuery.getString(5);
            this.currencyCode = rawQuery.getString(6);
            this.removed = rawQuery.getBoolean(7);
            this.timestamp = rawQuery.getDate(8);
            this.synced = rawQuery.getBoolean(9);
        }
        rawQuery.close();
        return true;
    }

    @Override
    protected void saveOrDelete(boolean shouldDelete) {
        // Hydrating first keeps a save from writing blank fields over columns that were never
        // loaded.
        ensureHydrated();
        SqliteDB db = null;
        ModelContext context = getContext();
        LocalDB local = context != null ? context.getLocalDB() : null;
        if (local != null) {
            db = local.getDb();
        }
        if (db == null) {
            return;
        }
        if (shouldDelete) {
            db.execute("DELETE FROM profile_gift_card WHERE uid = ?", getUid());
            return;
        }
        // The first save stamps the current time, so every stored row has a time for the timestamp
        // ordering in queryResultSet.
        if (this.timestamp == null) {
            this.timestamp = new Date();
        }
        // REPLACE swaps any row that has the same uid primary key, so one statement serves both
        // insert and update.
        String replace = "REPLACE INTO " + "profile_gift_card" + "(uid, server_uid, card_number, card_verification_value, last_four_digits, amount_available, currency_code, currency_symbol, removed, timestamp, synced) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        ArrayList arrayList = new ArrayList();
        arrayList.add(getUid());
        arrayList.add(this.serverUid);
        arrayList.add(this.cardNumber);
        arrayList.add(this.cardVerificationValue);
        arrayList.add(this.lastFourDigits);
        Currency storedCurrency = this.currency;
        // Values bind by position, not by column name: minor units go to amount_available,
        // amountAvailable to currency_code and currencyCode to currency_symbol. hydrate reads the
        // same positions, so the two lists must change together.
        arrayList.add(storedCurrency != null ? Long.valueOf(storedCurrency.getMinorUnits()) : null);
        arrayList.add(this.amountAvailable);
        arrayList.add(this.currencyCode);
        arrayList.add(Boolean.valueOf(this.removed));
        arrayList.add(this.timestamp);
        arrayList.add(Boolean.valueOf(this.synced));
        db.execute(replace, arrayList);
    }

    @NonNull
    @Override
    protected DataObject createInstance(@Nullable ModelContext context, @NonNull String uid) {
        return new ProfileGiftCard(context, uid);
    }

    @NonNull
    @Override
    protected SqliteResultSet queryResultSet(@Nullable DataObjectFilter filter, @Nullable DataObjectSort sort) {
        SqliteDB db = null;
        ModelContext context = getContext();
        LocalDB local = context != null ? context.getLocalDB() : null;
        if (local != null) {
            db = local.getDb();
        }
        if (db == null) {
            // An empty result set stands in for no rows when there is no database.
            return new SqliteResultSet();
        }
        ArrayList arrayList = new ArrayList();
        String selectClause = "SELECT DISTINCT pgc.uid FROM " + "profile_gift_card" + " AS pgc";
        String whereClause = "";
        if (filter != null) {
            // Each set filter field adds one equality clause: nameStartsWith matches server_uid,
            // isGiftCard matches synced, imageUrl matches card_number, and name excludes that uid.
            // The first clause opens with WHERE and later ones with AND.
            if (filter.nameStartsWith != null) {
                whereClause = whereClause + (whereClause.length() == 0 ? " WHERE" : " AND");
                whereClause = whereClause + " pgc.server_uid = ?";
                arrayList.add(filter.nameStartsWith);
            }
            if (filter.isGiftCard != null) {
                whereClause = whereClause + (whereClause.length() == 0 ? " WHERE" : " AND");
                whereClause = whereClause + " pgc.synced = ?";
                arrayList.add(filter.isGiftCard);
            }
            if (filter.imageUrl != null) {
                whereClause = whereClause + (whereClause.length() == 0 ? " WHERE" : " AND");
                whereClause = whereClause + " pgc.card_number = ?";
                arrayList.add(filter.imageUrl);
            }
            if (filter.name != null) {
                whereClause = whereClause + (whereClause.length() == 0 ? " WHERE" : " AND");
                whereClause = whereClause + " pgc.uid != ?";
                arrayList.add(filter.name);
            }
        }
        // Removed cards are hidden unless a filter sets isTaxable. Example: a filter with only
        // isGiftCard true gives " WHERE pgc.synced = ? AND pgc.removed = ?" with the arguments
        // true and false.
        if (filter == null || !filter.isTaxable) {
            whereClause = whereClause + (whereClause.length() == 0 ? " WHERE" : " AND");
            whereClause = whereClause + " pgc.removed = ?";
            arrayList.add(false);
        }
        String orderBy = "";
        if (sort != null) {
            String value = sort.getDirection().getValue();
            // Sort names 0 and 5 order by card number; 1, 2, 3 and 6 are unsupported
            int ordinal = sort.getName().ordinal();
            // Example: ordinal 0 with direction "ASC" yields " ORDER BY pgc.card_number ASC,
            // pgc.uid"; ordinal 4, or any ordinal not listed, adds nothing and logs nothing.
            if (ordinal == 0 || ordinal == 5) {
                orderBy = " ORDER BY pgc.card_number " + value + ", pgc.uid";
            } else if (ordinal == 1 || ordinal == 2 || ordinal == 3 || ordinal == 6) {
                Logger.e(this, sort + " is not supported");
            }
        }
        // Timestamp DESC is always the final key: alone it gives " ORDER BY pgc.timestamp DESC",
        // and after a card-number sort it is appended after a comma.
        orderBy = orderBy + (orderBy.length() == 0 ? " ORDER BY" : ",");
        orderBy = orderBy + " pgc.timestamp DESC";
        return db.rawQuery(selectClause + whereClause + orderBy, arrayList);
    }

    @Override
    @NonNull
    public String getTableName() {
        // Must match the literal table name used in every SQL statement in this class.
        return "profile_gift_card";
    }
}
