/*
 * Stores one order's shipping address as a row of the local SQLite table order_shipping_address.
 * The row is loaded lazily by hydrate and written back in full by saveOrDelete. Getters and
 * mutators call ensureHydrated before touching fields, so reads and comparisons see the stored
 * row. When a value changes, setEmail, setFirstAndLastName, setUsingDavSuggestion and
 * updateFromProfileAddress persist it, rerun UI validation, notify this object and its order, and
 * queue a ShoppingBagShippingAddressSync action. A parallel group of dav-prefixed fields holds a
 * second address; several paths clear it, and setUsingDavSuggestion first copies it into the
 * entered address. The update methods that take an error list merge errors by namespace and adopt
 * the caller's timestamp and sync flag instead of resetting them.
 */
package com.veldevan.shop.model;

import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.veldevan.kernel.Logger;
import com.veldevan.kernel.SqliteDB;
import com.veldevan.kernel.SqliteResultSet;
import com.veldevan.kernel.StringUtil;
import com.veldevan.shop.network.AuthAction;
import com.veldevan.shop.service.AnalyticsService;
import com.veldevan.shop.util.CallingContext;
import com.veldevan.shop.util.FormattingUtils;
import com.okta.commons.lang.Collections;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

/**
 * Implements both address interfaces. The IProfileAddress getters return the entered fields, and
 * the IDavAddress getters return the dav-prefixed fields.
 */
public class OrderShippingAddress extends DataObject implements IProfileAddress, IDavAddress {

    private static final String TAG = OrderShippingAddress.class.getSimpleName();

    /**
     * Uid of the owning order, resolved by getOrder. withOrderUid and findWithOrderUid set it to
     * the same value as this object's uid.
     */
    @Nullable
    private String orderUid;

    /**
     * Uid of the profile address this copy was last filled from. getProfileAddress resolves it.
     */
    @Nullable
    private String profileAddressUid;

    @Nullable
    private String firstName;

    @Nullable
    private String lastName;

    @Nullable
    private String address1;

    @Nullable
    private String address2;

    @Nullable
    private String city;

    @Nullable
    private String state;

    @Nullable
    private String countryCode;

    @Nullable
    private String postalCode;

    /**
     * Filled from the profile address's getAddressLine3 and returned again by getAddressLine3.
     */
    @Nullable
    private String phone;

    @Nullable
    private String email;

    @Nullable
    private String pickupStoreNumber;

    @Nullable
    private String pickupStoreName;

    /**
     * Three states: null means no choice is recorded, and updateDavFields resets it to null
     * whenever new dav values arrive.
     */
    @Nullable
    private Boolean usingDavSuggestion;

    /**
     * This and the five dav fields below form a second address. updateDavFields fills them,
     * setUsingDavSuggestion copies them into the entered address, and clearDavValues nulls all
     * six.
     */
    @Nullable
    private String davAddress1;

    @Nullable
    private String davAddress2;

    @Nullable
    private String davCity;

    @Nullable
    private String davState;

    @Nullable
    private String davCountry;

    @Nullable
    private String davPostalCode;

    /**
     * Last local change time. saveOrDelete fills it on first save if it is still null.
     */
    @Nullable
    private Date timestamp;

    /**
     * False after any local edit through the setters; only setSynced and the update methods that
     * take a sync flag set it to true.
     */
    private boolean synced = false;

    /**
     * Protected, so instances come from fromDataObject, createInstance, or the DataObjectKt
     * lookups that call createInstance.
     */
    protected OrderShippingAddress(@Nullable ModelContext context, @NonNull String uid) {
        super(context, uid);
    }

    /**
     * Picks the bearer's context, or the shared model's context when the bearer is null. Off the
     * main thread with a null bearer it logs an error but still continues with the shared context.
     * The result has an empty uid.
     */
    @NonNull
    public static OrderShippingAddress fromDataObject(@Nullable DataObject bearer) {
        if(bearer == null && Looper.getMainLooper().getThread() != Thread.currentThread()) {
            Logger.e(TAG, "Must provide context bearer when called off of main thread");
        }
        return new OrderShippingAddress(bearer == null ? Model.getSharedInstance().getContext() : bearer.getContext(), "");
    }

    /**
     * Reruns address validation against the current fields and merges the result into the "ui"
     * error namespace. It must run after fields change so the errors describe the new values.
     */
    private void updateUiErrors(@Nullable CallingContext context) {
        ErrorState.mergeStates(this, "ui", Validation.validateAddress(this, false, "ui", context, false), context);
    }

    /**
     * Nulls all six dav fields and reports whether any was non-null. Callers use that result to
     * decide whether a save and notification are needed. For example, only davCity set gives true,
     * and all already null gives false.
     */
    private boolean clearDavValues() {
        boolean dirty = false;

        if(davAddress1 != null) {
            davAddress1 = null;
            dirty = true;
        }

        if(davAddress2 != null) {
            davAddress2 = null;
            dirty = true;
        }

        if(davCity != null) {
            davCity = null;
            dirty = true;
        }

        if(davState != null) {
            davState = null;
            dirty = true;
        }

        if(davCountry != null) {
            davCountry = null;
            dirty = true;
        }

        if(davPostalCode != null) {
            davPostalCode = null;
            dirty = true;
        }

        return dirty;
    }

    @Override
    @NonNull
    protected DataObject createInstance(@Nullable ModelContext context, @NonNull String uid) {
        return new OrderShippingAddress(context, uid);
    }

    /**
     * Narrows the base result to this class with a cast; the declared return type stays
     * DataObject.
     */
    @Override
    @NonNull
    public DataObject getRelated(@NonNull String uid) {
        return (OrderShippingAddress) super.getRelated(uid);
    }

    @NonNull
    @Override
    public String getTableName() {
        return "order_shipping_address";
    }

    /**
     * Checks only for the presence of a row with this uid; no other column is read.
     */
    @Override
    protected boolean exists(@NonNull SqliteDB db, @NonNull String uid) {
        String existing = db.queryString("SELECT uid FROM order_shipping_address WHERE uid = ?", uid);
        return existing != null;
    }

    /**
     * Returns false only when no database is reachable. A missing row still returns true and
     * leaves every field at its current value. Column indexes 0 to 22 follow the SELECT order,
     * which differs from the REPLACE column order in saveOrDelete.
     */
    @Override
    protected boolean hydrate() {
        ModelContext context = getContext();
        LocalDB localDB = context != null ? context.getLocalDB() : null;
        SqliteDB db = localDB != null ? localDB.getDb() : null;

        if(db == null) {
            return false;
        }

        SqliteResultSet rs = db.rawQuery("SELECT order_uid, profile_address_uid, first_name, last_name, address1, address2, city, state, country, postal_code, phone, email, using_dav_suggestion, dav_address1, dav_address2, dav_city, dav_state, dav_country, dav_postal_code, timestamp, synced, pickup_store_number, pickup_store_name FROM order_shipping_address WHERE uid = ?", getUid());

        if(rs.next()) {
            orderUid = rs.getString(0);
            profileAddressUid = rs.getString(1);
            firstName = rs.getString(2);
            lastName = rs.getString(3);
            address1 = rs.getString(4);
            address2 = rs.getString(5);
            city = rs.getString(6);
            state = rs.getString(7);
            countryCode = rs.getString(8);
            postalCode = rs.getString(9);
            phone = rs.getString(10);
            email = rs.getString(11);
            // The nullable Boolean keeps the null state distinct from false, which getBoolean
            // alone could not.
            usingDavSuggestion = rs.isNull(12) ? null : rs.getBoolean(12);
            davAddress1 = rs.getString(13);
            davAddress2 = rs.getString(14);
            davCity = rs.getString(15);
            davState = rs.getString(16);
            davCountry = rs.getString(17);
            davPostalCode = rs.getString(18);
            timestamp = rs.getDate(19);
            synced = rs.getBoolean(20);
            pickupStoreNumber = rs.getString(21);
            pickupStoreName = rs.getString(22);
        }

        // Closed on both the found and not-found paths, after the field reads.
        rs.close();
        return true;
    }

    @Override
    protected void saveOrDelete(boolean delete) {
        ensureHydrated();

        ModelContext context = getContext();
        LocalDB localDB = context != null ? context.getLocalDB() : null;
        SqliteDB db = localDB != null ? localDB.getDb() : null;

        if(db == null) {
            return;
        }

        if(delete) {
            db.execute("DELETE FROM order_shipping_address WHERE uid = ?", getUid());
        } else {
            // Gives a first save a timestamp so the row never stores null here after a save,
            // unless a later update method passes null.
            if(timestamp == null) {
                timestamp = new Date();
            }

            // There are 24 parameters, in exactly the column order of the REPLACE below. Adding a
            // column means editing hydrate, this list and both column lists together.
            List<Object> params = new ArrayList<>();
            params.add(getUid());
            params.add(orderUid);
            params.add(profileAddressUid);
            params.add(firstName);
            params.add(lastName);
            params.add(address1);
            params.add(address2);
            params.add(city);
            params.add(state);
            params.add(countryCode);
            params.add(postalCode);
            params.add(phone);
            params.add(email);
            params.add(usingDavSuggestion);
            params.add(davAddress1);
            params.add(davAddress2);
            params.add(davCity);
            params.add(davState);
            params.add(davCountry);
            params.add(davPostalCode);
            params.add(timestamp);
            params.add(synced);
            params.add(pickupStoreNumber);
            params.add(pickupStoreName);

            db.execute("REPLACE INTO order_shipping_address (uid, order_uid, profile_address_uid, first_name, last_name, address1, address2, city, state, country, postal_code, phone, email, using_dav_suggestion, dav_address1, dav_address2, dav_city, dav_state, dav_country, dav_postal_code, timestamp, synced, pickup_store_number, pickup_store_name) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", params);
        }
    }

    /**
     * Returns true only when the flag actually flips. Only then are the timestamp refreshed and
     * the row persisted; an unchanged flag does no write.
     */
    public boolean setSynced(boolean synced) {
        ensureHydrated();

        boolean dirty = false;

        if(this.synced != synced) {
            this.synced = synced;
            dirty = true;
        }

        if(dirty) {
            this.timestamp = new Date();
            persist();
        }

        return dirty;
    }

    @Nullable
    public Date getTimestamp() {
        ensureHydrated();
        return timestamp;
    }

    /**
     * The email is normalized before comparing, so inputs that normalize to the current value
     * count as no change and trigger nothing.
     */
    public void setEmail(@Nullable String email, @Nullable CallingContext context) {
        String value = StringUtil.normalize(email);

        boolean errorState = false;

        ensureHydrated();

        if(!Objects.equals(this.email, value)) {
            // Logs the old and new email through the analytics service before the field is
            // overwritten, so the old value is still available.
            AnalyticsService.getInstance6().logEmailSetToNull("OrderShippingAddress: update(email)", this.email, value);
            this.email = value;
            errorState = true;
        }

        // For a change, the sequence is: flag, validate, stamp, mark unsynced, persist, then
        // notify. Persisting before notifying lets listeners read the saved state.
        if(errorState) {
            flagError();
            updateUiErrors(context);

            this.timestamp = new Date();
            this.synced = false;

            persist();
            DataObjectStatus.notifyStatus(this, context);
            Order order = getOrder();
            if(order != null) {
                DataObjectStatus.notifyStatus(order, context);
            }

            (new AuthAction(AuthAction.AuthActionType.ShoppingBagShippingAddressSync, this, context, false, null)).requeue();
        }
    }

    /**
     * Unlike setEmail, the names are compared and stored as given, without normalization.
     */
    public void setFirstAndLastName(@Nullable String firstName , @Nullable String lastName, @Nullable CallingContext context) {
        boolean errorState = false;
        ensureHydrated();

        if(!Objects.equals(this.firstName, firstName)) {
            this.firstName = firstName;
            errorState = true;
        }
        if(!Objects.equals(this.lastName, lastName)) {
            this.lastName = lastName;
            errorState = true;
        }

        if(errorState) {
            flagError();
            updateUiErrors(context);

            this.timestamp = new Date();
            this.synced = false;

            persist();
            DataObjectStatus.notifyStatus(this, context);
            Order order = getOrder();
            if(order != null) {
                DataObjectStatus.notifyStatus(order, context);
            }

            (new AuthAction(AuthAction.AuthActionType.ShoppingBagShippingAddressSync, this, context, false, null)).requeue();
        }
    }

    /**
     * Copies a profile address and email into this order address and returns whether the change
     * flow ran. shouldValidateConfirmation set to true forces that flow even when nothing differs.
     * shouldCertifyState set to true skips the sync action unless the linked profile address
     * exists and is synced.
     */
    public boolean updateFromProfileAddress(
            @NonNull ProfileAddress profileAddress,
            @Nullable String email,
            @Nullable CallingContext context,
            boolean shouldValidateConfirmation,
            boolean shouldCertifyState) {

        String newProfileAddressUid = StringUtil.normalize(profileAddress.getUid());
        String newFirstName = StringUtil.normalize(profileAddress.getFirstName());
        String newLastName = StringUtil.normalize(profileAddress.getLastName());
        String newAddress1 = StringUtil.normalize(profileAddress.getAddressLine1());
        String newAddress2 = StringUtil.normalize(profileAddress.getAddressLine2());
        String newCity = StringUtil.normalize(profileAddress.getCity());
        String newState = StringUtil.normalize(profileAddress.getState());
        String newCountryCode = StringUtil.normalize(profileAddress.getCountryCode());
        String newPostalCode = StringUtil.normalize(profileAddress.getPostalCode());
        // The phone value comes from the profile's third address line, matching what
        // getAddressLine3 returns here.
        String newPhone = StringUtil.normalize(profileAddress.getAddressLine3());
        String newEmail = StringUtil.normalize(email);

        // Seeded from the caller's flag rather than false, so a true flag runs the flag, persist
        // and notify steps even with identical input.
        boolean errorState = shouldValidateConfirmation;

        ensureHydrated();

        if(!Objects.equals(this.profileAddressUid, newProfileAddressUid)) {
            this.profileAddressUid = newProfileAddressUid;
            errorState = true;
        }

        if(!Objects.equals(this.firstName, newFirstName)) {
            this.firstName = newFirstName;
            errorState = true;
        }

        if(!Objects.equals(this.lastName, newLastName)) {
            this.lastName = newLastName;
            errorState = true;
        }

        if(!Objects.equals(this.address1, newAddress1)) {
            this.address1 = newAddress1;
            errorState = true;
        }

        if(!Objects.equals(this.address2, newAddress2)) {
            this.address2 = newAddress2;
            errorState = true;
        }

        if(!Objects.equals(this.city, newCity)) {
            this.city = newCity;
            errorState = true;
        }

        if(!Objects.equals(this.state, newState)) {
            this.state = newState;
            errorState = true;
        }

        if(!Objects.equals(this.countryCode, newCountryCode)) {
            this.countryCode = newCountryCode;
            errorState = true;
        }

        if(!Objects.equals(this.postalCode, newPostalCode)) {
            this.postalCode = newPostalCode;
            errorState = true;
        }

        if(!Objects.equals(this.phone, newPhone)) {
            this.phone = newPhone;
            errorState = true;
        }

        if(!Objects.equals(this.email, newEmail)) {
            AnalyticsService.getInstance6().logEmailSetToNull("OrderShippingAddress: update(profileAddress, email)", this.email, newEmail);
            this.email = newEmail;
            errorState = true;
        }

        // Any copy from a profile address makes the dav fields stale, so they are always cleared;
        // clearing counts as a change.
        boolean davChanged = clearDavValues();
        if(davChanged) {
            errorState = true;
        }

        if(errorState) {

            // Flags the order's selected shipping method as well, since a new address can affect
            // it. A missing order or method is simply skipped.
            Order order = getOrder();
            DataObject method = order == null ? null : order.getSelectedShippingMethod();

            if(method != null) {
                method.flagError();
            }

            flagError();

            updateUiErrors(context);

            this.timestamp = new Date();
            this.synced = false;

            persist();

            DataObjectStatus.notifyStatus(this, context);
            if(order != null) {
                // Here the order is synced directly rather than only notified, as the other
                // setters do.
                order.syncShoppingBag(context);
            }

            if(shouldCertifyState) {
                // The lookup uses the profileAddressUid just written above, so it checks the new
                // link.
                ProfileAddress currentProfileAddress = DataObjectKt.findByUid(ProfileAddress.newProfileFromObject(this), this.profileAddressUid);
                if(currentProfileAddress == null || !currentProfileAddress.isSynced()) {
                    // No shopping bag sync while the profile address is missing or not yet synced.
                    return errorState;
                }
            }
            // The action is requeued only when isExpired reports true. Otherwise the method builds
            // it and drops it.
            AuthAction action = new AuthAction(AuthAction.AuthActionType.ShoppingBagShippingAddressSync, this, context, false, null);

            if(action.isExpired()) {
                action.requeue();
            }

        }

        return errorState;
    }

    /**
     * True copies the six dav fields over the entered address and pushes the result to the linked
     * profile address. False only records the flag on the profile address. The dav fields are
     * cleared afterwards in both cases.
     */
    public void setUsingDavSuggestion(boolean suggestionBeingUsed, @Nullable CallingContext context) {
        boolean errorState = false;
        ensureHydrated();
        if(!Objects.equals(this.usingDavSuggestion, suggestionBeingUsed)) {
            this.usingDavSuggestion = suggestionBeingUsed;
            errorState = true;
        }

        if(suggestionBeingUsed) {
            // if changing to true, remove diff btw davAddress and user entered address
            if (!Objects.equals(address1, davAddress1)) {
                address1 = davAddress1;
                errorState = true;
            }
            if (!Objects.equals(address2, davAddress2)) {
                address2 = davAddress2;
                errorState = true;
            }
            if (!Objects.equals(city, davCity)) {
                city = davCity;
                errorState = true;
            }
            if (!Objects.equals(state, davState)) {
                state = davState;
                errorState = true;
            }
            if (!Objects.equals(countryCode, davCountry)) {
                countryCode = davCountry;
                errorState = true;
            }
            if (!Objects.equals(postalCode, davPostalCode)) {
                postalCode = davPostalCode;
                errorState = true;
            }
            // Runs after the copy, so the profile address receives the new effective address along
            // with the flag.
            ProfileAddress profileAddress = getProfileAddress();
            if(profileAddress != null) {
                // update PA with the new effective address with override flag.
                profileAddress.updateAddress(address1, address2, city, state, countryCode, postalCode, suggestionBeingUsed, context);
            }
        } else {
            ProfileAddress profileAddress = getProfileAddress();
            if(profileAddress != null) {
                profileAddress.setUsingDavSuggestion(suggestionBeingUsed, context);
            }
        }

        // Must come after the copy above; clearing first would copy nulls into the entered
        // address.
        boolean davChanged = clearDavValues();
        if(davChanged) {
            errorState = true;
        }

        if(errorState) {
            Order order = getOrder();
            DataObject method = order == null ? null : order.getSelectedShippingMethod();

            if(method != null) {
                method.flagError();
            }

            flagError();

            updateUiErrors(context);

            this.timestamp = new Date();
            this.synced = false;

            persist();
            DataObjectStatus.notifyStatus(this, context);
            if(order != null) {
                DataObjectStatus.notifyStatus(order, context);
            }

            (new AuthAction(AuthAction.AuthActionType.ShoppingBagShippingAddressSync, this, context, false, null)).requeue();
        }
    }

    /**
     * The base Order is built from this object for its context, and the lookup uses the hydrated
     * orderUid. The result is null when no order is found.
     */
    @Nullable
    public Order getOrder() {
        Order base = new Order(this);
        ensureHydrated();
        return DataObjectKt.findByUid(base, orderUid);
    }

    @Nullable
    public ProfileAddress getProfileAddress() {
        ProfileAddress base = ProfileAddress.newProfileFromObject(this);
        ensureHydrated();
        return DataObjectKt.findByUid(base, profileAddressUid);
    }

    /**
     * Uses the given uid both as this address's uid and as its order uid. The orderUid assignment
     * is in memory only until something persists the object.
     */
    @NonNull
    public OrderShippingAddress withOrderUid(@NonNull String uid) {
        OrderShippingAddress address = DataObjectKt.get(this, uid);
        address.orderUid = uid;
        return address;
    }

    /**
     * Same lookup as withOrderUid, but it returns null instead of an instance when no row matches.
     */
    @Nullable
    public OrderShippingAddress findWithOrderUid(@Nullable String uid) {
        OrderShippingAddress address = DataObjectKt.findByUid(this, uid);
        if(address != null) {
            address.orderUid = uid;
        }
        return address;
    }

    /**
     * Applies a full set of address values with an error list. Field changes set both save and
     * notify. Timestamp or sync changes set only save. Merged errors or cleared dav values set
     * only notify. The return value is notify. For example, a call where only newTimestamp differs
     * persists the row but returns false and sends no notification.
     */
    public boolean updateAddressFields(
            @Nullable String newProfileAddressUid,
            @Nullable String newFirstName,
            @Nullable String newLastName,
            @Nullable String newAddress1,
            @Nullable String newAddress2,
            @Nullable String newCity,
            @Nullable String newState,
            @Nullable String newCountryCode,
            @Nullable String newPostalCode,
            @Nullable String newPhone,
            @Nullable String newEmail,
            @NonNull String errNamespace,
            @NonNull List<ErrorState> newErrs,
            @Nullable Date newTimestamp,
            boolean newIsSynced,
            @Nullable CallingContext context,
            boolean sendErrToUi) {

        newProfileAddressUid = StringUtil.normalize(newProfileAddressUid);
        newFirstName = StringUtil.normalize(newFirstName);
        newLastName = StringUtil.normalize(newLastName);
        newAddress1 = StringUtil.normalize(newAddress1);
        newAddress2 = StringUtil.normalize(newAddress2);
        newCity = StringUtil.normalize(newCity);
        newState = StringUtil.normalize(newState);
        newCountryCode = StringUtil.normalize(newCountryCode);
        newPostalCode = StringUtil.normalize(newPostalCode);
        newPhone = StringUtil.normalize(newPhone);
        newEmail = StringUtil.normalize(newEmail);

        boolean save = false;
        boolean notify = false;

        ensureHydrated();

        // Merging first lets an error-only change trigger notification even when every field
        // matches.
        notify = ErrorState.mergeStates(this, errNamespace, newErrs, context) || notify;

        if(!Objects.equals(profileAddressUid, newProfileAddressUid)) {
            profileAddressUid = newProfileAddressUid;
            save = true;
            notify = true;
        }

        if(!Objects.equals(firstName, newFirstName)) {
            firstName = newFirstName;
            save = true;
            notify = true;
        }

        if(!Objects.equals(lastName, newLastName)) {
            lastName = newLastName;
            save = true;
            notify = true;
        }

        if(!Objects.equals(address1, newAddress1)) {
            address1 = newAddress1;
            save = true;
            notify = true;
        }

        if(!Objects.equals(address2, newAddress2)) {
            address2 = newAddress2;
            save = true;
            notify = true;
        }

        if(!Objects.equals(city, newCity)) {
            city = newCity;
            save = true;
            notify = true;
        }

        if(!Objects.equals(state, newState)) {
            state = newState;
            save = true;
            notify = true;
        }

        if(!Objects.equals(countryCode, newCountryCode)) {
            countryCode = newCountryCode;
            save = true;
            notify = true;
        }

        if(!Objects.equals(postalCode, newPostalCode)) {
            postalCode = newPostalCode;
            save = true;
            notify = true;
        }

        if(!Objects.equals(phone, newPhone)) {
            phone = newPhone;
            save = true;
            notify = true;
        }

        // Unlike setEmail and updateFromProfileAddress, an email change here is not logged to
        // analytics.
        if(!Objects.equals(email, newEmail)) {
            email = newEmail;
            save = true;
            notify = true;
        }

        if(clearDavValues()) {
            notify = true;
        }

        // The caller's timestamp replaces the local one, including null, instead of being
        // refreshed to now.
        if(!Objects.equals(timestamp, newTimestamp)) {
            timestamp = newTimestamp;
            save = true;
        }

        if(synced != newIsSynced) {
            synced = newIsSynced;
            save = true;
        }

        // Either flag triggers a persist. A notify caused only by error merges or dav clearing
        // still writes the row.
        if(save || notify) {
            persist();
        }

        if(notify) {
            // UI validation runs only when the caller asks, so callers that pass their own errors
            // in a namespace can leave the "ui" errors untouched.
            if(sendErrToUi) {
                updateUiErrors(context);
            }

            DataObjectStatus.notifyStatus(this, context);

            Order order = getOrder();
            if(order != null) {
                DataObjectStatus.notifyStatus(order, context);
            }
        }

        return notify;
    }

    /**
     * Stores a new dav address with its errors and resets usingDavSuggestion to null whenever it
     * held a value, so an earlier choice does not carry over to new dav values. It returns whether
     * anything needed notification.
     */
    public boolean updateDavFields(
            @Nullable String newDavAddress1,
            @Nullable String newDavAddress2,
            @Nullable String newDavCity,
            @Nullable String newDavState,
            @Nullable String newDavCountry,
            @Nullable String newDavPostalCode,
            @NonNull String errNamespace,
            @NonNull List<ErrorState> newErrs,
            @Nullable Date newTimestamp,
            boolean newIsSynced,
            @Nullable CallingContext context) {

        newDavAddress1 = StringUtil.normalize(newDavAddress1);
        newDavAddress2 = StringUtil.normalize(newDavAddress2);
        newDavCity = StringUtil.normalize(newDavCity);
        newDavState = StringUtil.normalize(newDavState);
        newDavCountry = StringUtil.normalize(newDavCountry);
        newDavPostalCode = StringUtil.normalize(newDavPostalCode);

        boolean save = false;
        boolean notify = false;

        ensureHydrated();

        notify = ErrorState.mergeStates(this, errNamespace, newErrs, context) || notify;

        // Counts as a change even if every dav field matches, so a non-null flag alone forces save
        // and notify.
        if(usingDavSuggestion != null) {
            usingDavSuggestion = null;
            save = true;
            notify = true;
        }

        if(!Objects.equals(davAddress1, newDavAddress1)) {
            davAddress1 = newDavAddress1;
            save = true;
            notify = true;
        }

        if(!Objects.equals(davAddress2, newDavAddress2)) {
            davAddress2 = newDavAddress2;
            save = true;
            notify = true;
        }

        if(!Objects.equals(davCity, newDavCity)) {
            davCity = newDavCity;
            save = true;
            notify = true;
        }

        if(!Objects.equals(davState, newDavState)) {
            davState = newDavState;
            save = true;
            notify = true;
        }

        if(!Objects.equals(davCountry, newDavCountry)) {
            davCountry = newDavCountry;
            save = true;
            notify = true;
        }

        if(!Objects.equals(davPostalCode, newDavPostalCode)) {
            davPostalCode = newDavPostalCode;
            save = true;
            notify = true;
        }

        if(!Objects.equals(timestamp, newTimestamp)) {
            timestamp = newTimestamp;
            save = true;
        }

        if(synced != newIsSynced) {
            synced = newIsSynced;
            save = true;
        }

        if(save || notify) {
            persist();
        }

        if(notify) {
            // Unlike updateAddressFields, UI validation always runs here when something changed.
            updateUiErrors(context);

            DataObjectStatus.notifyStatus(this, context);

            Order order = getOrder();
            if(order != null) {
                DataObjectStatus.notifyStatus(order, context);
            }
        }

        return notify;
    }

    /**
     * Applies ship-destination errors and adjusts the profile address override flag. It runs under
     * the object's sync lock, so concurrent callers holding that lock apply it one at a time. It
     * returns whether anything needed notification.
     */
    public boolean updateAndValidateShipDestination(
            @NonNull String errNamespace,
            @NonNull List<ErrorState> newErrs,
            @Nullable Date newTimestamp,
            boolean newIsSynced,
            @Nullable CallingContext context) {

        boolean save = false;
        boolean notify = false;

        ensureHydrated();

        synchronized(getSyncLock()) {
            // Treats a null override the same as false, so the profile override is recomputed
            // unless it is explicitly true.
            boolean usingGuestAddressAsOverride = getProfileUsingDavSuggestion() != null && getProfileUsingDavSuggestion();

            if (!usingGuestAddressAsOverride) {
                ProfileAddress profileAddress = getProfileAddress();

                if (profileAddress != null) {
                    boolean isOverrideChanged = false;
                    // Each matching code sets the override to true immediately. For example,
                    // errors [INVALID_XBORDER_SHIP_DESTINATION, another code] end with the
                    // override true, and an empty list ends with it false.
                    for (ErrorState errorState : newErrs) {
                        if ("INVALID_HAZMAT_SHIP_DESTINATION".equals(errorState.getCode()) ||
                                "INVALID_XBORDER_SHIP_DESTINATION".equals(errorState.getCode())) {
                            profileAddress.setUsingDavSuggestionOverride(true);
                            isOverrideChanged = true;
                        }
                    }

                    // Writes the final outcome once more: true if any matching code was seen,
                    // otherwise false, which resets an earlier true.
                    profileAddress.setUsingDavSuggestionOverride(isOverrideChanged);
                }
            }

            notify = ErrorState.mergeStates(this, errNamespace, newErrs, context) || notify;

            // Dav values are cleared whenever destination errors are applied, even if no error was
            // merged.
            if (clearDavValues()) {
                notify = true;
            }

            if (!Objects.equals(timestamp, newTimestamp)) {
                timestamp = newTimestamp;
                save = true;
            }

            if (synced != newIsSynced) {
                synced = newIsSynced;
                save = true;
            }

            if (save || notify) {
                persist();
            }

            if (notify) {
                DataObjectStatus.notifyStatus(this, context);

                Order order = getOrder();
                if (order != null) {
                    DataObjectStatus.notifyStatus(order, context);
                }
            }

            return notify;
        }
    }

    @Nullable
    @Override
    public String getFirstName() {
        ensureHydrated();
        return firstName;
    }

    @Nullable
    @Override
    public String getLastName() {
        ensureHydrated();
        return lastName;
    }

    @Nullable
    @Override
    public String getCity() {
        ensureHydrated();
        return city;
    }

    @Nullable
    @Override
    public String getState() {
        ensureHydrated();
        return state;
    }

    @Nullable
    @Override
    public String getPostalCode() {
        ensureHydrated();
        return postalCode;
    }

    @Nullable
    @Override
    public String getCountryCode() {
        ensureHydrated();
        return countryCode;
    }

    @Nullable
    @Override
    public String getAddressLine1() {
        ensureHydrated();
        return address1;
    }

    @Nullable
    @Override
    public String getAddressLine2() {
        ensureHydrated();
        return address2;
    }

    /**
     * Returns the phone field, the same value updateFromProfileAddress reads from a profile's
     * third line.
     */
    @Nullable
    @Override
    public String getAddressLine3() {
        ensureHydrated();
        return phone;
    }

    /**
     * Always null; this address keeps no nickname.
     */
    @Nullable
    @Override
    public String getNickName() {
        return null;
    }

    @NonNull
    @Override
    public DataObjectScope getScope() {
        return DataObjectScope.Region;
    }

    /**
     * The IDavAddress getters read the dav-prefixed fields, each mapped as returned here: region
     * is davAddress1, street is davState, city2 is davAddress2, postalCode2 is davCity, country is
     * davPostalCode, and addressId is davCountry.
     */
    @Nullable
    @Override
    public String getRegion() {
        ensureHydrated();
        return davAddress1;
    }

    @Nullable
    @Override
    public String getStreet() {
        ensureHydrated();
        return davState;
    }

    @Nullable
    @Override
    public String getCity2() {
        ensureHydrated();
        return davAddress2;
    }

    @Nullable
    @Override
    public String getPostalCode2() {
        ensureHydrated();
        return davCity;
    }

    @Nullable
    @Override
    public String getCountry() {
        ensureHydrated();
        return davPostalCode;
    }

    @Nullable
    @Override
    public String getAddressId() {
        ensureHydrated();
        return davCountry;
    }

    /**
     * Lists only the local source, matching queries that read only the local table.
     */
    @NonNull
    @Override
    public List<DataObjectSource> getSources() {
        return Collections.toList(
                DataObjectSource.Local);
    }

    /**
     * Goes through the hydrating getters, so it is correct on an unloaded object.
     */
    @NonNull
    public String getFullName() {
        return FormattingUtils.formatFullName(getFirstName(), getLastName());
    }

    @Nullable
    public String getEmail() {
        ensureHydrated();

        return this.email;
    }

    @Nullable
    public String getProfileAddressUid() {
        ensureHydrated();

        return this.profileAddressUid;
    }
    @Nullable
    public Boolean getUsingDavSuggestion() {
        ensureHydrated();

        return this.usingDavSuggestion;
    }

    /**
     * Resolves the profile address on every call and returns null when it is missing, so callers
     * must treat null separately from false.
     */
    @Nullable
    public Boolean getProfileUsingDavSuggestion() {
        ProfileAddress profileAddress = getProfileAddress();
        return profileAddress == null ? null : profileAddress.getUsingDavSuggestionOverride();
    }

    public boolean isSynced() {
        ensureHydrated();

        return synced;
    }

    /**
     * True only when both names are non-empty; TextUtils.isEmpty treats null as empty. The fields
     * are read directly, without ensureHydrated.
     */
    public boolean hasFirstAndLastName() {
        return !TextUtils.isEmpty(firstName) && !TextUtils.isEmpty(lastName);
    }

    /**
     * The condition WHERE 1 matches every row, so the whole table is emptied; nothing happens
     * without a database.
     */
    @Override
    protected void deleteAll() {
        ModelContext context = getContext();
        LocalDB localDB = context != null ? context.getLocalDB() : null;
        SqliteDB db = localDB != null ? localDB.getDb() : null;

        if(db != null) {
            db.execute("DELETE FROM order_shipping_address WHERE 1");
        }
    }

    /**
     * Returns distinct uids matching the filter, or an empty result set when no database is
     * reachable. Results are later loaded by uid.
     */
    @NonNull
    @Override
    protected SqliteResultSet queryResultSet(
            @Nullable DataObjectFilter filter,
            @Nullable DataObjectSort sort) {
        ModelContext context = getContext();
        LocalDB localDB = context != null ? context.getLocalDB() : null;
        SqliteDB db = localDB != null ? localDB.getDb() : null;

        if(db == null) {
            return new SqliteResultSet();
        }

        List<Object> params = new ArrayList<>();

        String query = "SELECT DISTINCT osa.uid FROM order_shipping_address AS osa";
        String whereClause = "";

        // Each set filter field adds one condition and one parameter in the same order. The first
        // condition opens with WHERE and later ones with AND. For example, only webUrl and
        // isGiftCard give " WHERE osa.email = ? AND osa.synced = ?" with parameters [webUrl,
        // isGiftCard].
        if(filter != null) {
            // yearCode is checked first, so when set it always opens the clause with WHERE.
            if(filter.yearCode != null) {
                whereClause = whereClause + " WHERE";
                whereClause = whereClause + " osa.order_uid = ?";
                params.add(filter.yearCode);
            }

            if(filter.unitOfMeasure != null) {
                whereClause = whereClause + (whereClause.length() == 0 ? " WHERE" : " AND");
                whereClause = whereClause + " osa.profile_address_uid = ?";
                params.add(filter.unitOfMeasure);
            }

            if(filter.webUrl != null) {
                whereClause = whereClause + (whereClause.length() == 0 ? " WHERE" : " AND");
                whereClause = whereClause + " osa.email = ?";
                params.add(filter.webUrl);
            }

            if(filter.isGiftCard != null) {
                whereClause = whereClause + (whereClause.length() == 0 ? " WHERE" : " AND");
                whereClause = whereClause + " osa.synced = ?";
                params.add(filter.isGiftCard);
            }
        }

        String orderByClause = "";

        if(sort != null) {
            String direction = sort.getDirection().getSqlValue();

            // Cases are ordinals of DataObjectSort.SortName
            switch(sort.getName().ordinal()) {
                case 0:
                case 5: {
                    // Sorts by email in the requested direction, with uid added as a tiebreaker so
                    // rows with equal emails keep a fixed order.
                    orderByClause = orderByClause + " ORDER BY osa.email " + direction + ", osa.uid";
                    break;
                }
                case 1:
                case 2:
                case 3:
                case 6: {
                    // These sorts only log an error; the query still runs unsorted.
                    Logger.e(this, sort + " is not supported");
                    break;
                }
                // Any other ordinal also leaves the query unsorted, without a log.
                default: {
                    break;
                }
            }
        }

        return db.rawQuery(query + whereClause + orderByClause, params);
    }

}
