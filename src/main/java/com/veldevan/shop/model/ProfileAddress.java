/*
 * Keeps a user's saved addresses as rows of the local SQLite table profile_address. Fields load
 * lazily through ensureHydrated/hydrate and are written back by saveOrDelete through persist.
 * Local edits such as applyUpdate, setUsingDavSuggestion and setRemoved stamp a new timestamp,
 * mark the row unsynced, persist, notify listeners and queue a ProfileAddressSync AuthAction.
 * Server-driven updates instead take timestamp and synced from the caller and queue nothing. The
 * dav_* columns hold a suggested address that promptResolveErrors lets the user accept or reject,
 * and DAV changes flow on to the current bag's linked shipping address and to saved cards. The
 * primary address is the uid stored in LocalDB prefs under primary_address_uid.
 */
package com.veldevan.shop.model;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.gateway.TextUtils2;

import com.veldevan.kernel.CollectionUtil;
import com.veldevan.kernel.Logger;
import com.veldevan.kernel.SqliteDB;
import com.veldevan.kernel.SqliteResultSet;
import com.veldevan.kernel.StringUtil;
import com.veldevan.shop.AlertController;
import com.veldevan.shop.Controller;
import com.veldevan.shop.R;
import com.veldevan.shop.Route;
import com.veldevan.shop.network.AuthAction;
import com.veldevan.shop.util.CallingContext;
import com.veldevan.shop.util.FormattingUtils;
import com.okta.commons.lang.Collections;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * Serves as both IProfileAddress, giving the user's own fields, and IDavAddress, whose getters
 * read the dav_* fields. Every field getter except getUsingDavSuggestionOverride calls
 * ensureHydrated first, so callers see values from the database row and never the constructor
 * defaults.
 */
@SuppressWarnings("WeakerAccess")
public class ProfileAddress extends DataObject implements IProfileAddress, IDavAddress {

    /**
     * Log tag, used by newProfileFromObject and queryResultSet.
     */
    private static final String TAG = ProfileAddress.class.getSimpleName();

    /**
     * Remote identifier. It stays null until updateFromSync or updateAddressFields sets it, and
     * findByServerUid matches it against the server_uid column.
     */
    private String serverUid;
    private String nickName;
    private String firstName;
    private String lastName;
    private String address1;
    private String address2;
    private String city;
    private String state;
    private String countryCode;
    private String postalCode;
    private String phone;
    /**
     * Stays false after any applyUpdate that changes an address field. Apart from that it is set
     * only from values passed in by the server update methods.
     */
    private boolean hasRequestedDavCheck = false;
    /**
     * Three states: null means no decision is stored, and true or false records whether the user
     * took the suggestion. updateDavFields resets it to null each time a suggestion arrives.
     */
    private Boolean usingDavSuggestion;
    /**
     * The dav* fields hold the suggested address. clearDavFields nulls all six once the user
     * decides in setUsingDavSuggestion, and updateFromServer clears them too.
     */
    private String davAddress1;
    private String davAddress2;
    private String davCity;
    private String davState;
    private String davCountry;
    private String davPostalCode;
    /**
     * It can be null in memory, but saveOrDelete fills in the current time before writing, because
     * the timestamp column is NOT NULL.
     */
    private Date timestamp;
    /**
     * Soft-delete flag. queryResultSet adds a removed = 0 condition unless filter.isTaxable is
     * true.
     */
    private boolean removed = false;
    /**
     * Set to false by every local edit. Only the server update methods can set it back to true.
     */
    private boolean synced = false;
    /**
     * Held in memory only: hydrate never reads it, saveOrDelete never writes it, and its getter
     * skips ensureHydrated.
     */
    private Boolean usingDavSuggestionOverride;

    public enum AddressType {
        shipping,
        billing
    }

    /**
     * newProfileFromObject passes an empty uid to get a query handle that stands for no row.
     */
    public ProfileAddress(ModelContext context, @NonNull String uid) {
        super(context, uid);
    }

    /**
     * Returns what DataObjectKt.get yields for this object and a freshly generated random UUID
     * string.
     */
    @NonNull
    public ProfileAddress cloneWithNewUid() {
        return DataObjectKt.get(this, UUID.randomUUID().toString());
    }

    /**
     * The server uid goes in filter.nameStartsWith, which queryResultSet turns into an exact
     * pa.server_uid = ? match, not a prefix match. With a null serverUid no server_uid condition
     * is added.
     */
    @Nullable
    public ProfileAddress findByServerUid(@Nullable String serverUid) {
        DataObjectFilter filter = new DataObjectFilter();
        filter.nameStartsWith = serverUid;

        return CollectionUtil.first(newProfileFromObject(this).queryList(filter, null));
    }

    /**
     * IDavAddress getter that reads the suggested-address field davCountry, not the user's
     * countryCode.
     */
    @Nullable
    @Override
    public String getAddressId() {
        ensureHydrated();
        return this.davCountry;
    }

    /**
     * IDavAddress getter that reads davState, not the user's state.
     */
    @Nullable
    @Override
    public String getStreet() {
        ensureHydrated();
        return this.davState;
    }

    /**
     * Must match the literal profile_address used in every SQL string of this class.
     */
    @NonNull
    @Override
    public String getTableName() {
        return "profile_address";
    }

    /**
     * Rows come only from the local database.
     */
    @NonNull
    @Override
    public List<DataObjectSource> getSources() {
        return Collections.toList(DataObjectSource.Local);
    }

    @NonNull
    @Override
    public DataObjectScope getScope() {
        return DataObjectScope.Region;
    }

    @Nullable
    public Date getTimestamp() {
        ensureHydrated();
        return this.timestamp;
    }

    public boolean isSynced() {
        ensureHydrated();
        return this.synced;
    }

    public boolean isRemoved() {
        ensureHydrated();
        return removed;
    }

    /**
     * Combines this address's own errors with those of the checkout shipping address, but only
     * when that shipping address is linked to this uid.
     */
    @NonNull
    public List<ErrorState> getAllErrorStates() {
        List<ErrorState> errorStates = getErrors();
        errorStates.addAll(getShippingErrorStates());
        return errorStates;
    }

    /**
     * True when either this address or its linked shipping address has at least one error. It
     * builds the same combined list as getAllErrorStates.
     */
    @Override
    public boolean hasErrors() {
        List<ErrorState> errorStates = getErrors();
        errorStates.addAll(getShippingErrorStates());
        return errorStates.size() > 0;
    }

    /**
     * Looks at the shipping address of the current bag. getUid().equals(null) is false, so a bag
     * without a shipping address, or one linked to another profile address, gives an empty list.
     */
    @NonNull
    private List<ErrorState> getShippingErrorStates() {
        OrderShippingAddress shippingAddr = new Order(this).getCurrentBag().getShippingAddress();
        String profileUid = shippingAddr == null ? null : shippingAddr.getProfileAddressUid();
        if (getUid().equals(profileUid)) {
            return shippingAddr.getErrors();
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Checks only this object's errors, under the network namespace.
     */
    public boolean isDavSuggestionPending() {
        return hasErrorInNamespace("network", "dav_suggestion_pending");
    }

    public boolean isDavAddressNotFound() {
        return hasErrorInNamespace("network", "dav_address_not_found");
    }

    /**
     * Display a popup to the user allowing them to resolve DAV-related
     * errors on their address.
     * @return true if a prompt was displayed; else false
     */
    public boolean promptResolveErrors(final @Nullable Context context, final @Nullable CallingContext callingContext) {

        // This address's own pending suggestion wins. useDavSuggestion is true, so accepting just
        // sets the flag through setUsingDavSuggestion(true).
        if (isDavSuggestionPending()) {
            showDavSuggestionDialog(this, true, context, callingContext);
            return true;
        }

        // Next, looks for a pending suggestion on the linked checkout shipping address, matching
        // both namespace and code.
        boolean showDavSuggestionDialog = false;
        for (ErrorState state : getShippingErrorStates()) {
            if (state.getNamespace().equals("network") && state.getCode().equals("dav_suggestion_pending")) {
                showDavSuggestionDialog = true;
                break;
            }
        }

        if (showDavSuggestionDialog) {
            // The pending suggestion belongs to the checkout shipping address linked to this profile address.
            OrderShippingAddress shippingAddr = new Order(this).getCurrentBag().getShippingAddress();
            String profileUid = shippingAddr == null ? null : shippingAddr.getProfileAddressUid();
            // The link is checked again before showing the dialog. useDavSuggestion is false, so
            // accepting copies the shipping address's IDavAddress values into this address through
            // updateAddress.
            if (getUid().equals(profileUid)) {
                showDavSuggestionDialog(shippingAddr, false, context, callingContext);
                return true;
            } else {
                // The shipping address carries a pending suggestion but is no longer linked here,
                // so nothing is shown and the not-found check below is skipped.
                return false;
            }
        }

        // The message is the localized error text, a blank line, then this address as formatted by
        // FormattingUtils.formatAddress.
        if (isDavAddressNotFound()) {
            String msgStr = FormattingUtils.formatAddress(this);
            String message = TextUtils2.newBuilderTwoStrings(Controller.getInstance().getString(R.string.dav_error_message), "\n\n")
                    .append(msgStr).toString();
            String title = Controller.getInstance().getString(R.string.dav_error_title);
            String positiveButtonLabel = Controller.getInstance().getString(R.string.dav_use_my_address);
            String negativeButtonLabel = Controller.getInstance().getString(R.string.dav_edit_my_address);

            // Keeping the address records false. setUsingDavSuggestion then also clears the stored
            // dav fields.
            DialogInterface.OnClickListener usePrimaryClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    setUsingDavSuggestion(false, callingContext);
                }
            };

            // Opens the /edit_address route as a modal for this uid. No flag is changed here.
            DialogInterface.OnClickListener editMyAddressClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Route route = new Route("/edit_address", callingContext);
                    route.enableModal();
                    route.setAddress(getUid());
                    Controller.getInstance().handleRoute(route);
                }
            };

            AlertController.getInstance().showDialog(context, message, title, positiveButtonLabel, negativeButtonLabel,
                    usePrimaryClickListener, editMyAddressClickListener);

            return true;
        }

        // None of the three DAV cases applies, so no dialog was shown.
        return false;
    }

    /**
     * The positive button either sets the flag on this object or copies another IDavAddress's
     * values. The negative button records false either way.
     */
    private void showDavSuggestionDialog(final @NonNull IDavAddress davSuggestion,
                                         final boolean useDavSuggestion, final @Nullable Context context,
                                         final @Nullable CallingContext callingContext) {
        // The getters region, city2, postalCode2, street, addressId and country return davAddress1,
        // davAddress2, davCity, davState, davCountry and davPostalCode, so addressId goes last,
        // into the formatter's countryCode, after the postal code.
        String msgStr = FormattingUtils.formatAddressLines(null, null,
                davSuggestion.getRegion(), davSuggestion.getCity2(),
                davSuggestion.getPostalCode2(), davSuggestion.getStreet(), davSuggestion.getCountry(),
                davSuggestion.getAddressId(), null);

        String title = Controller.getInstance().getString(R.string.dav_address_selector_title);
        String positiveButtonLabel = Controller.getInstance().getString(R.string.dav_use_suggestion);
        String negativeButtonLabel = Controller.getInstance().getString(R.string.dav_keep_as_is);

        DialogInterface.OnClickListener suggestedAddressClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // This object's own suggestion: setUsingDavSuggestion(true) copies the dav fields
                // into the address fields, then clears them.
                if (useDavSuggestion) {
                    setUsingDavSuggestion(true, callingContext);
                } else {
                    // In order, the arguments fill newAddress1, newAddress2, newCity, newState,
                    // newCountryCode and newPostalCode. usedDavSuggestion false sets
                    // usingDavSuggestion to false.
                    updateAddress(davSuggestion.getRegion(), davSuggestion.getCity2(),
                            davSuggestion.getPostalCode2(), davSuggestion.getStreet(), davSuggestion.getAddressId(),
                            davSuggestion.getCountry(), false, callingContext);
                }
            }
        };

        DialogInterface.OnClickListener userAddressClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Records false. setUsingDavSuggestion then clears this object's dav fields
                // without touching the address fields.
                setUsingDavSuggestion(false, callingContext);
            }
        };

        AlertController.getInstance().showDialog(context, msgStr, title, positiveButtonLabel, negativeButtonLabel,
                suggestedAddressClickListener, userAddressClickListener);
    }

    /**
     * Checks this object's own errors only. It passes a code and no namespace, unlike
     * isDavSuggestionPending and isDavAddressNotFound.
     */
    public boolean hasDavIssue() {
        return ErrorState.containsCode(getErrors(), "dav_suggestion_pending")
                || ErrorState.containsCode(getErrors(), "dav_address_not_found");
    }

    /**
     * Null when there is no model context or local database, and also when no primary is stored.
     */
    @Nullable
    public String getPrimaryAddressUid() {
        ModelContext context = getContext();
        LocalDB db = context != null ? context.getLocalDB() : null;
        return db != null ? db.getPrefs().getPrimaryAddressUid() : null;
    }

    /**
     * Calls equals on this object's uid, so a null primary uid gives false.
     */
    public boolean isPrimaryAddress() {
        return getUid().equals(getPrimaryAddressUid());
    }

    @Nullable
    public ProfileAddress getPrimaryAddress() {
        // The primary is stored only as a uid in prefs and is looked up on each call.
        String uid = getPrimaryAddressUid();

        return DataObjectKt.findByUid(this, uid);
    }

    @Nullable
    public String getServerUid() {
        ensureHydrated();
        return serverUid;
    }

    @Override
    @Nullable
    public String getNickName() {
        ensureHydrated();
        return nickName;
    }

    @Override
    @Nullable
    public String getFirstName() {
        ensureHydrated();
        return firstName;
    }

    @Override
    @Nullable
    public String getLastName() {
        ensureHydrated();
        return lastName;
    }

    @Override
    @Nullable
    public String getAddressLine1() {
        ensureHydrated();
        return address1;
    }

    @Override
    @Nullable
    public String getAddressLine2() {
        ensureHydrated();
        return address2;
    }

    @Nullable
    @Override
    public String getCity() {
        ensureHydrated();
        return city;
    }

    @Override
    @Nullable
    public String getRegion() {
        ensureHydrated();
        return davAddress1;
    }

    @Override
    @Nullable
    public String getCity2() {
        ensureHydrated();
        return davAddress2;
    }

    @Override
    @Nullable
    public String getPostalCode2() {
        ensureHydrated();
        return davCity;
    }

    @Nullable
    @Override
    public String getCountry() {
        ensureHydrated();
        return this.davPostalCode;
    }

    @Override
    @Nullable
    public String getState() {
        ensureHydrated();
        return state;
    }

    @Override
    @Nullable
    public String getPostalCode() {
        ensureHydrated();
        return postalCode;
    }

    @Override
    @Nullable
    public String getCountryCode() {
        ensureHydrated();
        return countryCode;
    }

    @Override
    @Nullable
    public String getAddressLine3() {
        ensureHydrated();
        return phone;
    }

    /**
     * Only the in-memory field changes. It is not persisted and does not affect sync.
     */
    public void setUsingDavSuggestionOverride(@Nullable Boolean usingDavSuggestion) {
        this.usingDavSuggestionOverride = usingDavSuggestion;
    }

    @Nullable
    public Boolean getUsingDavSuggestionOverride() { return usingDavSuggestionOverride; }

    /**
     * Boxed, so null (no decision) can be told apart from false.
     */
    @Nullable
    public Boolean getUsingDavSuggestion() {
        ensureHydrated();
        return usingDavSuggestion;
    }

    public boolean getHasRequestedDavCheck() {
        ensureHydrated();
        return hasRequestedDavCheck;
    }

    /**
     * Builds an empty-uid instance used only as a handle for queries. With a null object it falls
     * back to the shared model context, and off the main thread it logs an error but still
     * returns.
     */
    @NonNull
    public static ProfileAddress newProfileFromObject(@Nullable DataObject object) {
        if ((object == null)
                && (Looper.getMainLooper().getThread() != Thread.currentThread())) {
            Logger.e(TAG, "Must provide context bearer when called off of main thread");
        }

        return new ProfileAddress(object == null ? Model.getSharedInstance().getContext()
                : object.getContext(), "");
    }

    /**
     * Same as newProfileFromObject.
     */
    @NonNull
    public static ProfileAddress getInstance(@Nullable DataObject object) {
        return newProfileFromObject(object);
    }

    /**
     * Returns false only when no database is reachable. A missing row still returns true and
     * leaves the fields at their defaults. Column indices follow the SELECT list, so column 8
     * (country) fills countryCode, and adding a column means changing both lists.
     */
    @Override
    protected boolean hydrate() {
        ModelContext context = getContext();
        LocalDB db = context != null ? context.getLocalDB() : null;
        SqliteDB sqliteDB = db != null ? db.getDb() : null;

        if (sqliteDB == null) {
            return false;
        }

        String query = TextUtils2.concatThreeStrings("SELECT server_uid, nick_name, first_name, last_name, address1, address2, city, state, country, postal_code, phone, removed, using_dav_suggestion, has_requested_dav_check, dav_address1, dav_address2, dav_city, dav_state, dav_country, dav_postal_code, timestamp, synced FROM ",
                "profile_address", " WHERE uid = ?");
        SqliteResultSet resultSet = sqliteDB.rawQuery(query, getUid());

        if (resultSet.next()) {
            this.serverUid = resultSet.getString(0);
            this.nickName = resultSet.getString(1);
            this.firstName = resultSet.getString(2);
            this.lastName = resultSet.getString(3);
            this.address1 = resultSet.getString(4);
            this.address2 = resultSet.getString(5);
            this.city = resultSet.getString(6);
            this.state = resultSet.getString(7);
            this.countryCode = resultSet.getString(8);
            this.postalCode = resultSet.getString(9);
            this.phone = resultSet.getString(10);

            this.removed = resultSet.getBoolean(11);
            // saveOrDelete writes an explicit NULL for an undecided flag, so null survives a round
            // trip.
            this.usingDavSuggestion = resultSet.isNull(12) ? null : resultSet.getBoolean(12);
            this.hasRequestedDavCheck = resultSet.getBoolean(13);

            this.davAddress1 = resultSet.getString(14);
            this.davAddress2 = resultSet.getString(15);
            this.davCity = resultSet.getString(16);
            this.davState = resultSet.getString(17);
            this.davCountry = resultSet.getString(18);
            this.davPostalCode = resultSet.getString(19);

            // Read as a Date. saveOrDelete always writes a non-null value for it.
            this.timestamp = resultSet.getDate(20);
            this.synced = resultSet.getBoolean(21);
        }

        // The result set is closed whether or not a row was found.
        resultSet.close();
        return true;
    }

    /**
     * Hydrates first, so a write never replaces the stored row with unloaded defaults. Deleting
     * the primary address clears the primary_address_uid pref first, so it never points at a
     * deleted row.
     */
    @Override
    protected void saveOrDelete(boolean delete) {
        ensureHydrated();

        ModelContext context = getContext();
        LocalDB localDB = context != null ? context.getLocalDB() : null;
        SqliteDB sqliteDB = localDB != null ? localDB.getDb() : null;

        if (sqliteDB == null) {
            return;
        }

        if (delete) {
            if (isPrimaryAddress()) {
                localDB.getPrefs().saveOrClear(null, "primary_address_uid");
            }
            sqliteDB.execute("DELETE FROM profile_address WHERE uid = ?", getUid());
        } else {
            // Fills in the current time when none was set, because the column is declared NOT
            // NULL.
            if (this.timestamp == null) {
                this.timestamp = new Date();
            }
            // REPLACE INTO inserts a new row or overwrites the row with the same uid primary key,
            // so it serves for both first save and update.
            String query = TextUtils2.concatThreeStrings("REPLACE INTO ", "profile_address",
                    "(uid, server_uid, nick_name, first_name, last_name, address1, address2, city, state, country, postal_code, phone, removed, using_dav_suggestion, has_requested_dav_check, dav_address1, dav_address2, dav_city, dav_state, dav_country, dav_postal_code, timestamp, synced ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
            // The order must match the 23-column list: uid first, then the same order hydrate
            // reads.
            ArrayList<Object> args = new ArrayList<>();

            args.add(getUid());
            args.add(serverUid);
            args.add(nickName);
            args.add(firstName);
            args.add(lastName);
            args.add(address1);
            args.add(address2);
            args.add(city);
            args.add(state);
            args.add(countryCode);
            args.add(postalCode);
            args.add(phone);
            args.add(removed);
            args.add(usingDavSuggestion);
            args.add(hasRequestedDavCheck);
            args.add(davAddress1);
            args.add(davAddress2);
            args.add(davCity);
            args.add(davState);
            args.add(davCountry);
            args.add(davPostalCode);
            args.add(this.timestamp);
            args.add(this.synced);

            sqliteDB.execute(query, args);
        }
    }

    /**
     * Clears the primary pref along with the rows. WHERE 1 matches every row.
     */
    @Override
    protected void deleteAll() {
        ModelContext context = getContext();
        LocalDB localDB = context != null ? context.getLocalDB() : null;
        SqliteDB sqliteDB = localDB != null ? localDB.getDb() : null;

        if (sqliteDB == null) {
            return;
        }

        localDB.getPrefs().saveOrClear(null, "primary_address_uid");
        sqliteDB.execute("DELETE FROM profile_address WHERE 1");
    }

    /**
     * queryString gives null when no row matches, so a non-null uid means the row exists.
     */
    @Override
    protected boolean exists(@NonNull SqliteDB db, @NonNull String uid) {
        String query = "SELECT uid FROM profile_address WHERE uid = ?";

        return db.queryString(query, uid) != null;
    }

    /**
     * Filter fields are reused: unitOfMeasure matches pa.uid, nameStartsWith matches
     * pa.server_uid, isGiftCard matches pa.synced, isTaxable false adds pa.removed = 0, and
     * colorCode limits the country. For example, unitOfMeasure "a" with isTaxable false gives "
     * WHERE pa.uid = ? AND pa.removed = ?" with values ["a", false].
     */
    @NonNull
    @Override
    protected SqliteResultSet queryResultSet(@Nullable DataObjectFilter filter,
                                             @Nullable DataObjectSort sort) {
        ModelContext context = getContext();
        LocalDB localDB = context != null ? context.getLocalDB() : null;
        SqliteDB sqliteDB = localDB != null ? localDB.getDb() : null;

        if (sqliteDB == null) {
            // With no database, an empty result set is returned instead of null.
            return new SqliteResultSet();
        }

        String whereClause = "";
        ArrayList<Object> values = new ArrayList<>();

        if (filter != null) {
            String unitOfMeasure = filter.unitOfMeasure;
            String nameStartsWith = filter.nameStartsWith;
            Boolean isSynced = filter.isGiftCard;

            // This is always the first clause, so it always begins with WHERE.
            if (unitOfMeasure != null) {
                whereClause = TextUtils2.concatTwoStrings(whereClause, " WHERE") +
                        " pa.uid = ?";
                values.add(unitOfMeasure);
            }

            // Each later clause checks whether anything came before it to pick WHERE or AND.
            if (nameStartsWith != null) {
                whereClause = TextUtils2.newBuilderWithString(whereClause).append(whereClause.length()
                        == 0 ? " WHERE" : " AND").toString() + " pa.server_uid = ?";
                values.add(nameStartsWith);
            }

            if (isSynced != null) {
                whereClause = TextUtils2.newBuilderWithString(whereClause).append(whereClause.length()
                        == 0 ? " WHERE" : " AND").toString() + " pa.synced = ?";
                values.add(isSynced);
            }

            if (!filter.isTaxable) {
                whereClause = TextUtils2.newBuilderWithString(whereClause).append(whereClause.length()
                        == 0 ? " WHERE" : " AND").toString();
                whereClause = TextUtils2.concatTwoStrings(whereClause, " pa.removed = ?");
                values.add(false);
            }

            if (filter.colorCode != null) {
                // If the synonym table cannot be named, the colorCode condition is dropped and the
                // rows are not limited.
                String regionSynonymTableName = context.qualifiedTableName("region_country_synonym");

                if (regionSynonymTableName != null) {
                    // Select all profile addresses that can be synonymized.
                    whereClause = TextUtils2.newBuilderWithString(whereClause).append(whereClause.length()
                            != 0 ? " AND" : " WHERE").toString();

                    // The correlated subquery is non-null only when some synonym row's name_nocase
                    // equals the lower-cased country of the address. No value is bound, so values
                    // stays the same.
                    whereClause = TextUtils2.concatFourStrings(whereClause, " (SELECT rcs.uid FROM ",
                            regionSynonymTableName, " AS rcs WHERE rcs.name_nocase = LOWER(pa.country)) IS NOT NULL");
                }
            }
        }

        String orderClause = "";

        if (sort != null) {
            String dir = sort.getDirection().toSql();

            // Sort names by ordinal: 0 and 5 order by nickname, 1, 2, 3 and 6 are unsupported.
            switch (sort.getName().ordinal()) {
                case 0:
                case 5:
                    // pa.uid breaks ties so that addresses with the same nickname keep a stable
                    // order.
                    orderClause = TextUtils2.concatFourStrings(orderClause, " ORDER BY pa.nick_name ", dir, ", pa.uid");
                    break;
                case 1:
                case 2:
                case 3:
                case 6:
                    // An unsupported sort only logs. The query still runs, without an ORDER BY.
                    Logger.e(TAG, sort + " is not supported");
                    break;
                default:
                    break;
            }
        }

        // Only distinct uids are selected.
        String query = TextUtils2.concatThreeStrings("SELECT DISTINCT pa.uid FROM profile_address AS pa",
                whereClause, orderClause);

        return sqliteDB.rawQuery(query, values);
    }

    /**
     * Reads primary status before hydrating and passes it on unchanged, so applyUpdate sees no
     * primary change. Nickname, names and phone are copied from the current fields, so only the
     * address fields and the DAV flag can differ.
     */
    public void updateAddress(@Nullable String newAddress1, @Nullable String newAddress2, @Nullable String newCity, @Nullable String newState, @Nullable String newCountryCode,
                              @Nullable String newPostalCode, boolean usedDavSuggestion, @Nullable CallingContext context) {
        final boolean primaryAddress = isPrimaryAddress();

        ensureHydrated();
        String newNickName = this.nickName;
        ensureHydrated();
        String newFirstName = this.firstName;
        ensureHydrated();
        String newLastName = this.lastName;
        ensureHydrated();
        String newPhone = this.phone;

        applyUpdate(primaryAddress, newNickName, newFirstName, newLastName, newAddress1,
                newAddress2, newCity, newState, newCountryCode, newPostalCode, newPhone, usedDavSuggestion, context);
    }

    /**
     * Empty strings become null first, so "" and null count as equal. Name, phone, primary and
     * DAV-flag changes set changed. Address field changes set addressChanged, which also clears
     * hasRequestedDavCheck.
     */
    public void applyUpdate(final boolean primaryAddress,
                            @Nullable String newNickName, @Nullable String newFirstName,
                            @Nullable String newLastName, @Nullable String newAddress1,
                            @Nullable String newAddress2, @Nullable String newCity,
                            @Nullable String newState, @Nullable String newCountryCode,
                            @Nullable String newPostalCode, @Nullable String newPhone,
                            @Nullable Boolean usedDavSuggestion, @Nullable CallingContext context) {
        newNickName = StringUtil.emptyToNull(newNickName);
        newFirstName = StringUtil.emptyToNull(newFirstName);
        newLastName = StringUtil.emptyToNull(newLastName);
        newAddress1 = StringUtil.emptyToNull(newAddress1);
        newAddress2 = StringUtil.emptyToNull(newAddress2);
        newCity = StringUtil.emptyToNull(newCity);
        newState = StringUtil.emptyToNull(newState);
        newCountryCode = StringUtil.emptyToNull(newCountryCode);
        newPostalCode = StringUtil.emptyToNull(newPostalCode);
        newPhone = StringUtil.emptyToNull(newPhone);

        // Uses the same lock as updateAddressFields, updateDavFields, updateFromServer and
        // updateFromSync, so their compare-then-assign steps do not interleave on one object.
        synchronized (getSyncLock()) {
            ensureHydrated();
            boolean changed = false;
            boolean addressChanged = false;

            if (primaryAddress != isPrimaryAddress()) {
                ModelContext context1 = getContext();
                LocalDB db = context1 != null ? context1.getLocalDB() : null;
                LocalDBPrefs prefs = db != null ? db.getPrefs() : null;

                // Without prefs the method returns early, before any field is compared or saved.
                if (prefs == null) {
                    return;
                }

                if (primaryAddress) {
                    // The old primary is looked up before the pref is overwritten, so it can still
                    // be found and notified once it loses primary status.
                    String previousPrimaryUid = prefs.getPrimaryAddressUid();
                    ProfileAddress previousPrimary = previousPrimaryUid != null
                            ? DataObjectKt.findByUid(this, previousPrimaryUid) : null;
                    prefs.saveOrClear(getUid(), "primary_address_uid");
                    if (previousPrimary != null) {
                        DataObjectStatus.notifyStatus(previousPrimary, null);
                    }
                } else if (getUid().equals(prefs.getPrimaryAddressUid())) {
                    prefs.saveOrClear(null, "primary_address_uid");
                }

                changed = true;
            }

            if (!Objects.equals(this.nickName, newNickName)) {
                this.nickName = newNickName;
                changed = true;
            }

            if (!Objects.equals(this.firstName, newFirstName)) {
                this.firstName = newFirstName;
                changed = true;
            }

            if (!Objects.equals(this.lastName, newLastName)) {
                this.lastName = newLastName;
                changed = true;
            }

            if (!Objects.equals(this.address1, newAddress1)) {
                this.address1 = newAddress1;
                addressChanged = true;
            }

            if (!Objects.equals(this.address2, newAddress2)) {
                this.address2 = newAddress2;
                addressChanged = true;
            }

            if (!Objects.equals(this.city, newCity)) {
                this.city = newCity;
                addressChanged = true;
            }

            if (!Objects.equals(this.state, newState)) {
                this.state = newState;
                addressChanged = true;
            }

            if (!Objects.equals(this.countryCode, newCountryCode)) {
                this.countryCode = newCountryCode;
                addressChanged = true;
            }

            if (!Objects.equals(this.postalCode, newPostalCode)) {
                this.postalCode = newPostalCode;
                addressChanged = true;
            }

            if (!Objects.equals(this.phone, newPhone)) {
                this.phone = newPhone;
                changed = true;
            }

            // A null argument leaves the stored decision as it is.
            if ((usedDavSuggestion != null) && (!Objects.equals(this.usingDavSuggestion, usedDavSuggestion))) {
                this.usingDavSuggestion = usedDavSuggestion;
                changed = true;
            }

            // A changed address needs a new DAV check.
            if (addressChanged) {
                this.hasRequestedDavCheck = false;
            }

            // Validation runs before persist so the ui errors are saved with the row. The sync
            // action is queued only after the row is written.
            if (changed || addressChanged) {
                this.timestamp = new Date();
                this.synced = false;
                flagError();
                updateValidationErrors(context);
                persist();
                DataObjectStatus.notifyStatus(this, context);
                new AuthAction(AuthAction.AuthActionType.ProfileAddressSync, this, context, null).requeue();
            }
        }
    }

    /**
     * Applies the server's copy of the address. Nickname, timestamp and synced changes count only
     * as metadata: they are validated and persisted but not notified, and they do not make the
     * method return true. The return value is true for merged errors, a new server uid, a primary
     * change or any other field change.
     */
    public boolean updateAddressFields(@Nullable String newServerUid, 
                                       final boolean primaryAddress, @Nullable String newNickName,
                                       @Nullable String newFirstName, @Nullable String newLastName,
                                       @Nullable String newAddress1, @Nullable String newAddress2,
                                       @Nullable String newCity, @Nullable String newState,
                                       @Nullable String newCountryCode, @Nullable String newPostalCode,
                                       @Nullable String newPhone, @NonNull String errorNamespace,
                                       @NonNull List<ErrorState> errorStates, @Nullable Date timestamp, boolean synced,
                                       @Nullable CallingContext context) {
        newServerUid = StringUtil.emptyToNull(newServerUid);
        newNickName = StringUtil.emptyToNull(newNickName);
        newFirstName = StringUtil.emptyToNull(newFirstName);
        newLastName = StringUtil.emptyToNull(newLastName);
        newAddress1 = StringUtil.emptyToNull(newAddress1);
        newAddress2 = StringUtil.emptyToNull(newAddress2);
        newCity = StringUtil.emptyToNull(newCity);
        newState = StringUtil.emptyToNull(newState);
        newCountryCode = StringUtil.emptyToNull(newCountryCode);
        newPostalCode = StringUtil.emptyToNull(newPostalCode);
        newPhone = StringUtil.emptyToNull(newPhone);

        synchronized (getSyncLock()) {
            ensureHydrated();
            boolean changed = false;
            boolean metadataChanged = false;

            if (ErrorState.mergeStates(this, errorNamespace, errorStates, context)) {
                changed = true;
            }

            if (!Objects.equals(this.serverUid, newServerUid)) {
                this.serverUid = newServerUid;
                changed = true;
            }

            if (primaryAddress != isPrimaryAddress()) {
                ModelContext context1 = getContext();
                LocalDB db = context1 != null ? context1.getLocalDB() : null;

                // With no database the pref is not touched, but the primary change still sets
                // changed.
                if (db != null) {
                    if (primaryAddress) {
                        db.getPrefs().saveOrClear(getUid(), "primary_address_uid");
                    } else if (getUid().equals(db.getPrefs().getPrimaryAddressUid())) {
                        db.getPrefs().saveOrClear(null, "primary_address_uid");
                    }
                }

                changed = true;
            }

            if (!Objects.equals(this.nickName, newNickName)) {
                this.nickName = newNickName;
                metadataChanged = true;
            }

            if (!Objects.equals(this.firstName, newFirstName)) {
                this.firstName = newFirstName;
                changed = true;
            }

            if (!Objects.equals(this.lastName, newLastName)) {
                this.lastName = newLastName;
                changed = true;
            }

            if (!Objects.equals(this.address1, newAddress1)) {
                this.address1 = newAddress1;
                changed = true;
            }

            if (!Objects.equals(this.address2, newAddress2)) {
                this.address2 = newAddress2;
                changed = true;
            }

            if (!Objects.equals(this.city, newCity)) {
                this.city = newCity;
                changed = true;
            }

            if (!Objects.equals(this.state, newState)) {
                this.state = newState;
                changed = true;
            }

            if (!Objects.equals(this.countryCode, newCountryCode)) {
                this.countryCode = newCountryCode;
                changed = true;
            }

            if (!Objects.equals(this.postalCode, newPostalCode)) {
                this.postalCode = newPostalCode;
                changed = true;
            }

            if (!Objects.equals(this.phone, newPhone)) {
                this.phone = newPhone;
                changed = true;
            }

            if (!Objects.equals(this.timestamp, timestamp)) {
                this.timestamp = timestamp;
                metadataChanged = true;
            }

            if (this.synced != synced) {
                this.synced = synced;
                metadataChanged = true;
            }

            // Metadata-only changes still get revalidated and written.
            if (changed || metadataChanged) {
                updateValidationErrors(context);
                persist();
            }

            // Listeners are notified only for changes that are not metadata.
            if (changed) {
                DataObjectStatus.notifyStatus(this, context);
            }

            return changed;
        }
    }

    /**
     * Stores a new suggestion from the server after turning empty strings into null. Any stored
     * user decision is cleared, and a real change is passed on to the linked shipping address and
     * saved cards.
     */
    public boolean updateDavFields(@Nullable String newDavAddress1,
                                           @Nullable String newDavAddress2,
                                           @Nullable String newDavCity,
                                           @Nullable String newDavState,
                                           @Nullable String newDavCountry,
                                           @Nullable String newDavPostalCode,
                                           @NonNull String errorNamespace,
                                           boolean newHasRequestedDavCheck,
                                           @NonNull List<ErrorState> errorStates,
                                           @Nullable Date timestamp, boolean synced,
                                           @Nullable CallingContext context) {
        newDavAddress1= StringUtil.emptyToNull(newDavAddress1);
        newDavAddress2 = StringUtil.emptyToNull(newDavAddress2);
        newDavCity= StringUtil.emptyToNull(newDavCity);
        newDavState= StringUtil.emptyToNull(newDavState);
        newDavCountry= StringUtil.emptyToNull(newDavCountry);
        newDavPostalCode = StringUtil.emptyToNull(newDavPostalCode);

        synchronized (getSyncLock()) {
        ensureHydrated();

        boolean changed = false;
        boolean metadataChanged = false;

        // No validation is performed here.

        if (ErrorState.mergeStates(this, errorNamespace, errorStates, context)) {
            changed = true;
        }

        // Each call drops an earlier accept or reject decision, so the new suggestion has to be
        // decided again.
        if (this.usingDavSuggestion != null) {
            this.usingDavSuggestion = null;
            changed = true;
        }

        if (!Objects.equals(this.davAddress1, newDavAddress1)) {
            this.davAddress1 = newDavAddress1;
            changed = true;
        }

        if (!Objects.equals(this.davAddress2, newDavAddress2)) {
            this.davAddress2 = newDavAddress2;
            changed = true;
        }

        if (!Objects.equals(this.davCity, newDavCity)) {
            this.davCity = newDavCity;
            changed = true;
        }

        if (!Objects.equals(this.davState, newDavState)) {
            this.davState = newDavState;
            changed = true;
        }

        if (!Objects.equals(this.davCountry, newDavCountry)) {
            this.davCountry = newDavCountry;
            changed = true;
        }

        if (!Objects.equals(this.davPostalCode, newDavPostalCode)) {
            this.davPostalCode = newDavPostalCode;
            changed = true;
        }

        if (this.hasRequestedDavCheck != newHasRequestedDavCheck) {
            this.hasRequestedDavCheck = newHasRequestedDavCheck;
            metadataChanged = true;
        }

        if (!Objects.equals(this.timestamp, timestamp)) {
            this.timestamp = timestamp;
            metadataChanged = true;
        }

        if (this.synced != synced) {
            this.synced = synced;
            metadataChanged = true;
        }

        // Metadata-only changes are written but not propagated.
        if (changed || metadataChanged) {
            persist();
        }

        if (changed) {
            propagateToOrderAndCards(context);
        }

        return changed;
        }
    }

    /**
     * Merges the server's errors and clears any stored suggestion. Cleared dav fields count as a
     * change and are propagated like a new suggestion.
     */
    public boolean updateFromServer(@NonNull String errorNamespace,
                                    @NonNull List<ErrorState> errorStates,
                                    boolean newHasRequestedDavCheck,
                                    @Nullable Date timestamp, boolean synced,
                                    @Nullable CallingContext context) {
        ensureHydrated();

        synchronized (getSyncLock()) {
            boolean changed = false;
            boolean metadataChanged = false;

            if (ErrorState.mergeStates(this, errorNamespace, errorStates, context)) {
                changed = true;
            }

            if (this.hasRequestedDavCheck != newHasRequestedDavCheck) {
                this.hasRequestedDavCheck = newHasRequestedDavCheck;
                metadataChanged = true;
            }

            // clearDavFields returns true only if at least one dav field was non-null.
            if (clearDavFields()) {
                changed = true;
            }

            if (!Objects.equals(this.timestamp, timestamp)) {
                this.timestamp = timestamp;
                metadataChanged = true;
            }

            if (this.synced != synced) {
                this.synced = synced;
                metadataChanged = true;
            }

            if (changed || metadataChanged) {
                persist();
            }

            if (changed) {
                propagateToOrderAndCards(context);
            }

            return changed;
        }
    }

    // Applies the server uid, error states and sync state returned by the server.
    public boolean updateFromSync(@Nullable String newServerUid,
                                  @NonNull String errorNamespace,
                                  @NonNull List<ErrorState> errorStates,
                                  boolean newHasRequestedDavCheck,
                                  @Nullable Date timestamp,
                                  boolean synced, @Nullable CallingContext context) {
        synchronized (getSyncLock()) {
            // Hydrates inside the lock, so the comparisons below see loaded values.
            ensureHydrated();
            boolean changed = false;
            boolean metadataChanged = false;

            if (ErrorState.mergeStates(this, errorNamespace, errorStates, context)) {
                changed = true;
            }

            if (!Objects.equals(this.serverUid, newServerUid)) {
                this.serverUid = newServerUid;
                changed = true;
            }

            // A null timestamp keeps the current one.
            if (timestamp != null && !Objects.equals(this.timestamp, timestamp)) {
                this.timestamp = timestamp;
                metadataChanged = true;
            }

            if (this.hasRequestedDavCheck != newHasRequestedDavCheck) {
                this.hasRequestedDavCheck = newHasRequestedDavCheck;
                metadataChanged = true;
            }

            if (this.synced != synced) {
                this.synced = synced;
                metadataChanged = true;
            }

            if (changed || metadataChanged) {
                persist();
            }

            // A change to timestamp, hasRequestedDavCheck or synced alone is persisted but not
            // notified.
            if (changed) {
                DataObjectStatus.notifyStatus(this, context);
            }

            return changed;
        }
    }

    // Gives the address a new numbered nickname that is higher than the current number and the address count.
    public void renumberNickName(@Nullable CallingContext context) {
        ensureHydrated();

        if (this.nickName == null) {
            return;
        }

        DataObjectFilter filter = new DataObjectFilter();
        filter.isTaxable = true;
        // isTaxable true leaves out the removed = 0 condition, so the count includes removed
        // addresses.
        int count = findAll(filter).size();

        Integer currentNumber = null;
        try {
            // Keeps only the digits, so "Home 7" gives 7. A nickname with no digits gives an empty
            // string, and a digit run too large for an int makes Integer.valueOf throw. In both
            // cases the number stays null and the count is used.
            currentNumber = Integer.valueOf(this.nickName.replaceAll("[^0-9]", ""));
        } catch (NumberFormatException e) {
            // The nickname holds no usable number.
        }

        // For example, nickname digits 7 with 4 addresses give highest 7, so the new suffix is 8.
        // Digits 2 with 4 addresses give highest 4 and suffix 5.
        int highest = currentNumber != null && currentNumber > count ? currentNumber : count;
        // A localized string resource, a space, then highest + 1.
        this.nickName = Controller.getInstance().getString(2131886128) + " " + (highest + 1);
        this.timestamp = new Date();
        this.synced = false;
        flagError();
        updateValidationErrors(context);
        persist();
        propagateToOrderAndCards(context);

        // The sync action is queued only when Config.isBBR() is false. The local changes above are
        // already saved either way.
        if (!Config.isBBR()) {
            new AuthAction(AuthAction.AuthActionType.ProfileAddressSync, this, context, null).requeue();
        }
    }

    /**
     * Sets the soft-delete flag. It does nothing when the value is unchanged, and it runs neither
     * validation nor propagation.
     */
    public void setRemoved(final boolean removed, @Nullable CallingContext context) {
        ensureHydrated();

        boolean updateSuccessful = false;

        if (this.removed != removed) {
            this.removed = removed;
            updateSuccessful = true;
        }

        if (updateSuccessful) {
            this.timestamp = new Date();
            this.synced = false;
            persist();

            DataObjectStatus.notifyStatus(this, context);

            // Inform server about the change
            new AuthAction(AuthAction.AuthActionType.ProfileAddressSync, this, context, null).requeue();
        }
    }

    /**
     * For a country that is not supported, an empty list is merged into the ui namespace in place
     * of Validation.validateAddress output.
     */
    private void updateValidationErrors(@Nullable CallingContext context) {
        List<ErrorState> errors = new ArrayList<>();
        boolean supported = isCountrySupported();

        if (supported) {
            errors = Validation.validateAddress(this, true, "ui", context, false);
        }

        ErrorState.mergeStates(this, "ui", errors, context);
    }

    /**
     * A null country counts as supported, so validation still runs for addresses with no country
     * yet.
     */
    public boolean isCountrySupported() {
        ensureHydrated();
        String country = this.countryCode;
        return country == null || RegionCountrySynonym.create(this).hasSynonym(country);
    }

    /**
     * Records whether the user took the suggestion. True first copies the suggestion (empty
     * strings turned into null) over the six address fields. For example, davCity "X" sets city to
     * "X". If the dav fields are already null, true sets those address fields to null.
     */
    public void setUsingDavSuggestion(boolean newVal, @Nullable CallingContext context) {
        ensureHydrated();

        boolean changed = false;

        if (!Objects.equals(this.usingDavSuggestion, newVal)) {
            this.usingDavSuggestion = newVal;
            changed = true;
        }

        if (newVal) {
            this.davAddress1 = StringUtil.emptyToNull(this.davAddress1);
            this.davAddress2 = StringUtil.emptyToNull(this.davAddress2);
            this.davCity = StringUtil.emptyToNull(this.davCity);
            this.davState = StringUtil.emptyToNull(this.davState);
            this.davCountry = StringUtil.emptyToNull(this.davCountry);
            this.davPostalCode = StringUtil.emptyToNull(this.davPostalCode);

            if (!Objects.equals(this.address1, this.davAddress1)) {
                this.address1 = this.davAddress1;
                changed = true;
            }

            if (!Objects.equals(this.address2, this.davAddress2)) {
                this.address2 = this.davAddress2;
                changed = true;
            }

            if (!Objects.equals(this.city, this.davCity)) {
                this.city = this.davCity;
                changed = true;
            }

            if (!Objects.equals(this.state, this.davState)) {
                this.state = this.davState;
                changed = true;
            }

            if (!Objects.equals(this.countryCode, this.davCountry)) {
                this.countryCode = this.davCountry;
                changed = true;
            }

            if (!Objects.equals(this.postalCode, this.davPostalCode)) {
                this.postalCode = this.davPostalCode;
                changed = true;
            }
        }

        // Runs for both true and false, so a decision always leaves no suggestion stored.
        boolean changedForSync = clearDavFields();

        // Validation runs before persist so the ui errors are saved. Propagation then pushes the
        // new address fields to the shipping address and cards.
        if (changed || changedForSync) {
            flagError();
            updateValidationErrors(context);

            this.timestamp = new Date();
            this.synced = false;
            persist();
            propagateToOrderAndCards(context);

            // Inform the server it needs to sync.
            new AuthAction(AuthAction.AuthActionType.ProfileAddressSync, this, context, null).requeue();
        }
    }

    /**
     * Pushes this address to the current bag's shipping address when it is linked here and not
     * removed. It then pushes it to every card returned for a filter whose unitOfMeasure is this
     * uid, and finally notifies this object.
     */
    private void propagateToOrderAndCards(@Nullable CallingContext context) {
        OrderShippingAddress shippingAddr = new Order(this).getCurrentBag().getShippingAddress();
        String profileAddrUid = shippingAddr != null ? shippingAddr.getProfileAddressUid() : null;

        if ((shippingAddr != null) && getUid().equals(profileAddrUid)) {
            ensureHydrated();

            if (!this.removed) {
                // The shipping address is notified only when its update reports a change.
                if (shippingAddr.updateFromProfileAddress(ProfileAddress.this, shippingAddr.getEmail(),
                        context, true, false)) {
                    DataObjectStatus.notifyStatus(shippingAddr, context);
                }
            }
        }

        // Prepare the query filter.
        DataObjectFilter filter = new DataObjectFilter();
        filter.unitOfMeasure = getUid();

        List<DataObject> cards = new ProfileCreditCard(this).findAll(filter);

        for (DataObject cardObj : cards) {
            ProfileCreditCard card = (ProfileCreditCard) cardObj;

            // Each card keeps its own card details and gets this address's current fields. phone
            // is read straight from the field, which ensureHydrated has already loaded through the
            // getters before it.
            card.updateDetails(card.isPrimary(), card.getCardDescription(), card.getIssuer(),
                    card.getSecurityCode(), card.getExpiryDate(), card.getHolderName(),
                    card.getCardType(), card.getCardNumber(), this, getNickName(),
                    getFirstName(), getLastName(), getAddressLine1(), getAddressLine2(),
                    getCity(), getState(), getCountryCode(), getPostalCode(), this.phone, context);
        }

        DataObjectStatus.notifyStatus(this, context);
    }

    /**
     * Casts what the base class returns, so a related object of another type would throw
     * ClassCastException.
     */
    @Override
    @NonNull
    public DataObject getRelated(@NonNull String tableName) {
        return (ProfileAddress) super.getRelated(tableName);
    }

    /**
     * Nulls each of the six suggestion fields and returns true if at least one was non-null. It
     * does not persist.
     */
    private boolean clearDavFields() {
        boolean changed= false;
        if (!Objects.equals(this.davAddress1, null)) {
            this.davAddress1 = null;
            changed = true;
        }

        if (!Objects.equals(this.davAddress2, null)) {
            this.davAddress2 = null;
            changed = true;
        }

        if (!Objects.equals(this.davCity, null)) {
            this.davCity = null;
            changed = true;
        }

        if (!Objects.equals(this.davState, null)) {
            this.davState = null;
            changed = true;
        }

        if (!Objects.equals(this.davCountry, null)) {
            this.davCountry = null;
            changed = true;
        }

        if (!Objects.equals(this.davPostalCode, null)) {
            this.davPostalCode = null;
            changed = true;
        }

        return changed;
    }

    /**
     * Creates the full table when it is missing. Otherwise it adds all eight DAV columns together,
     * guarded only by the check for using_dav_suggestion. Existing rows get using_dav_suggestion
     * 0, which hydrate reads as false rather than null.
     */
    public void migrateSchema(@NonNull SqliteDB db) {
        Logger.d(TAG, "migrating profile address");

        if (!db.tableExists("profile_address")) {
            db.execute("CREATE TABLE profile_address (uid TEXT PRIMARY KEY,server_uid TEXT DEFAULT NULL,nick_name TEXT DEFAULT NULL,first_name TEXT DEFAULT NULL,last_name TEXT DEFAULT NULL,address1 TEXT DEFAULT NULL,address2 TEXT DEFAULT NULL,city TEXT DEFAULT NULL,state TEXT DEFAULT NULL,country TEXT DEFAULT NULL,postal_code TEXT DEFAULT NULL,phone TEXT DEFAULT NULL,removed BOOLEAN DEFAULT 0,using_dav_suggestion BOOLEAN DEFAULT 0,has_requested_dav_check BOOLEAN DEFAULT 0,dav_address1 TEXT DEFAULT NULL,dav_address2 TEXT DEFAULT NULL,dav_city TEXT DEFAULT NULL,dav_state TEXT DEFAULT NULL,dav_country TEXT DEFAULT NULL,dav_postal_code TEXT DEFAULT NULL,timestamp TIME NOT NULL,synced BOOLEAN DEFAULT 0)");
        }

        if (!db.hasColumn("using_dav_suggestion", "profile_address")) {
            db.execute("ALTER TABLE profile_address ADD COLUMN using_dav_suggestion BOOLEAN DEFAULT 0");
            db.execute("ALTER TABLE profile_address ADD COLUMN has_requested_dav_check BOOLEAN DEFAULT 0");
            db.execute("ALTER TABLE profile_address ADD COLUMN dav_address1 TEXT DEFAULT NULL");
            db.execute("ALTER TABLE profile_address ADD COLUMN dav_address2 TEXT DEFAULT NULL");
            db.execute("ALTER TABLE profile_address ADD COLUMN dav_city TEXT DEFAULT NULL");
            db.execute("ALTER TABLE profile_address ADD COLUMN dav_state TEXT DEFAULT NULL");
            db.execute("ALTER TABLE profile_address ADD COLUMN dav_country TEXT DEFAULT NULL");
            db.execute("ALTER TABLE profile_address ADD COLUMN dav_postal_code TEXT DEFAULT NULL");
        }
    }

    /**
     * Factory the base class uses to build instances from uids with the given context.
     */
    @Override
    protected @NonNull DataObject createInstance(@Nullable ModelContext context, @NonNull String uid) {
        return new ProfileAddress(context, uid);
    }
}
