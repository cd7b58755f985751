/*
 * Keeps, in the local table order_selected_shipping_method, which shipping method has been picked
 * for an order; the lookup and create helpers use the order uid as the row uid. Every getter calls
 * ensureHydrated before reading a field, and the fields are filled from the row by hydrate.
 * Setters compare incoming values with the loaded ones and write the row only when something
 * differs. On a real change they notify status listeners for this object and for the parent Order
 * found by orderUid. Changing the chosen method through setShippingMethodServerUid also marks the
 * row unsynced, refreshes the order's bag state and requeues a shopping-bag shipping method sync
 * action when needed.
 */
package com.veldevan.shop.model;

import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.veldevan.kernel.Logger;
import com.veldevan.kernel.SqliteDB;
import com.veldevan.kernel.SqliteResultSet;
import com.veldevan.kernel.StringUtil;
import com.veldevan.shop.network.AuthAction;
import com.veldevan.shop.util.CallingContext;
import com.okta.commons.lang.Collections;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public class OrderSelectedShippingMethod extends DataObject {

    private static final String logTag = OrderSelectedShippingMethod.class.getSimpleName();
    /**
     * Filled from the row by hydrate, or set directly by findByOrderUid and createByOrderUid;
     * getShippingMethod and the parent Order lookups depend on it.
     */
    private String orderUid;
    private String shippingMethodServerUid;
    private String shippingInfo;
    /**
     * Set to the current time by setSynced, setShippingMethodServerUid and unsyncAndSync, and by
     * saveOrDelete if it is still null when the row is written.
     */
    private Date timestamp;
    private boolean synced;

    private OrderSelectedShippingMethod(@Nullable ModelContext ctx, @NonNull String uid) {
        super(ctx, uid);
    }

    @NonNull
    public static OrderSelectedShippingMethod create(@Nullable DataObject dataObject) {
        // A null bearer off the main thread is only logged; the instance is still built with the
        // shared model context, so the call does not fail.
        if (dataObject == null && Looper.getMainLooper().getThread() != Thread.currentThread()) {
            Logger.e(logTag, "Must provide context bearer when called off of main thread");
        }
        return new OrderSelectedShippingMethod(dataObject != null ? dataObject.getContext() : Model.getSharedInstance().getContext(), "");
    }

    @Nullable
    public OrderSelectedShippingMethod findByOrderUid(@NonNull String orderUid) {
        // The order uid is the uid being looked up, so the record for an order is the one whose
        // uid equals that order uid; a found result also gets orderUid set from the argument.
        OrderSelectedShippingMethod result = DataObjectKt.findByUid(this, orderUid);
        if (result != null) {
            result.orderUid = orderUid;
        }
        return result;
    }

    public boolean isSynced() {
        ensureHydrated();
        return this.synced;
    }

    @Nullable
    public String getShippingInfo() {
        ensureHydrated();
        return this.shippingInfo;
    }

    @Nullable
    public OrderShippingMethod getShippingMethod() {
        ensureHydrated();
        String orderUid = this.orderUid;
        ensureHydrated();
        String shippingMethodServerUid = this.shippingMethodServerUid;
        // Both the order uid and the chosen server uid are needed to build the composite key, so
        // with either missing this returns null without querying.
        if (orderUid == null || shippingMethodServerUid == null) return null;
        return OrderShippingMethod.create(this).findForKey(orderUid, shippingMethodServerUid);
    }

    @Nullable
    public String getShippingMethodServerUid() {
        ensureHydrated();
        return this.shippingMethodServerUid;
    }

    public boolean update(@Nullable String shippingMethodServerUid, @Nullable String shippingInfo, @NonNull String syncDataSource, @NonNull List<ErrorState> errorStates, @Nullable Date timestamp, boolean synced, @Nullable CallingContext callingContext) {
        // Both strings go through StringUtil.emptyToNull before being compared, and the normalised
        // values are the ones stored.
        String shippingMethodServerUid2 = StringUtil.emptyToNull(shippingMethodServerUid);
        String shippingInfo2 = StringUtil.emptyToNull(shippingInfo);
        ensureHydrated();
        // The result of merging error states seeds isChanged, so a change in error state alone
        // still causes the save and both status notifications below.
        boolean isChanged = ErrorState.mergeStates(this, syncDataSource, errorStates, callingContext);
        if (!Objects.equals(this.shippingMethodServerUid, shippingMethodServerUid2)) {
            this.shippingMethodServerUid = shippingMethodServerUid2;
            isChanged = true;
        }
        if (!Objects.equals(this.shippingInfo, shippingInfo2)) {
            this.shippingInfo = shippingInfo2;
            isChanged = true;
        }
        // Timestamp and sync flag are persisted but don't count as a reported change
        boolean isStateChanged = false;
        if (!Objects.equals(this.timestamp, timestamp)) {
            this.timestamp = timestamp;
            isStateChanged = true;
        }
        if (this.synced != synced) {
            this.synced = synced;
            isStateChanged = true;
        }
        // A write happens if either group changed; for example, if only synced flips from false to
        // true, the row is saved but the method returns false and notifies no one.
        if (isStateChanged || isChanged) {
            persist();
        }
        if (isChanged) {
            DataObjectStatus.notifyStatus(this, callingContext);
            // A proxy Order built from this object is used to look up the parent order by
            // orderUid; if none is found, only this object is notified.
            Order orderProxy = new Order(this);
            ensureHydrated();
            Order order = DataObjectKt.findByUid(orderProxy, this.orderUid);
            if (order != null) {
                DataObjectStatus.notifyStatus(order, callingContext);
            }
        }
        return isChanged;
    }

    public boolean setSynced(boolean synced) {
        ensureHydrated();
        // Only a real flip of the flag writes anything; passing the stored value returns false and
        // leaves the timestamp and the row untouched.
        boolean isChanged = this.synced != synced;
        if (isChanged) {
            this.synced = synced;
        }
        if (isChanged) {
            this.timestamp = new Date();
            persist();
        }
        return isChanged;
    }

    @Nullable
    public Date getTimestamp() {
        ensureHydrated();
        return this.timestamp;
    }

    public boolean setShippingMethodServerUid(@Nullable String shippingMethodServerUid, @Nullable CallingContext callingContext) {
        ensureHydrated();
        // The argument is compared as passed, without the emptyToNull step that update applies.
        boolean isChanged = !Objects.equals(this.shippingMethodServerUid, shippingMethodServerUid);
        if (isChanged) {
            this.shippingMethodServerUid = shippingMethodServerUid;
        }
        if (isChanged) {
            // A new choice is stored unsynced with a fresh timestamp, and the row is saved before
            // the parent order's bag state is updated and the sync action is built.
            this.timestamp = new Date();
            this.synced = false;
            flagError();
            persist();
            DataObjectStatus.notifyStatus(this, callingContext);
            Order orderProxy = new Order(this);
            ensureHydrated();
            Order order = DataObjectKt.findByUid(orderProxy, this.orderUid);
            if (order != null) {
                order.updateBagState(callingContext);
            }
            AuthAction authAction = new AuthAction(AuthAction.AuthActionType.ShoppingBagShippingMethodSync, this, callingContext, null);
            // The sync action is requeued when it is expired or has not succeeded; otherwise
            // nothing more is done with it.
            if (authAction.isExpired() || !authAction.isSuccessful()) {
                authAction.requeue();
            }
        }
        return isChanged;
    }

    public boolean unsyncAndSync(boolean synced, @Nullable CallingContext callingContext) {
        ensureHydrated();
        // The change test compares the passed flag with the stored one, and after a change the row
        // is saved with synced false whatever was passed; for example, stored true and passed
        // false saves false and goes on to the sync action, while a passed value equal to the
        // stored one returns false with no write.
        boolean isChanged = this.synced != synced;
        if (isChanged) {
            this.synced = synced;
        }
        if (isChanged) {
            this.timestamp = new Date();
            this.synced = false;
            persist();
            AuthAction authAction = new AuthAction(AuthAction.AuthActionType.ShoppingBagShippingMethodSync, this, callingContext, null);
            if (authAction.isExpired() || !authAction.isSuccessful()) {
                authAction.requeue();
            }
        }
        return isChanged;
    }

    @Override
    @NonNull
    public DataObject getRelated(@NonNull String relationName) {
        return (OrderSelectedShippingMethod) super.getRelated(relationName);
    }

    @Override
    @NotNull
    public DataObjectScope getScope() {
        return DataObjectScope.Region;
    }

    @Override
    @NotNull
    public List<DataObjectSource> getSources() {
        // Rows come only from the local source; no other source is listed.
        return Collections.toList(DataObjectSource.Local);
    }

    @Override
    protected void deleteAll() {
        LocalDB localDB;
        ModelContext context = getContext();
        SqliteDB db = null;
        if (context != null) {
            localDB = context.getLocalDB();
        } else {
            localDB = null;
        }
        if (localDB != null) {
            db = localDB.getDb();
        }
        if (db != null) {
            // WHERE 1 matches every row; nothing runs when the context, its local database or that
            // database's handle is missing.
            db.execute("DELETE FROM order_selected_shipping_method WHERE 1");
        }
    }

    @Override
    protected boolean exists(@NotNull SqliteDB db, @NotNull String uid) {
        // The query returns a uid only when a matching row exists, so any non-null result means
        // the uid exists.
        String tableName = db.queryString("SELECT uid FROM " + "order_selected_shipping_method" + " WHERE uid = ?", uid);
        return tableName != null;
    }

    @Override
    protected boolean hydrate() {
        LocalDB localDB;
        ModelContext context = getContext();
        SqliteDB db = null;
        if (context != null) {
            localDB = context.getLocalDB();
        } else {
            localDB = null;
        }
        if (localDB != null) {
            db = localDB.getDb();
        }
        // With no database handle, hydrate reports failure; with one, it returns true even when no
        // row matches, leaving the fields as they were.
        if (db == null) {
            return false;
        }
        SqliteResultSet rs = db.rawQuery("SELECT order_uid, shipping_method_server_uid, shipping_info, timestamp, synced FROM " + "order_selected_shipping_method" + " WHERE uid = ?", getUid());
        // Column indices follow the order of the SELECT list, so changing that list needs matching
        // index changes here.
        if (rs.next()) {
            this.orderUid = rs.getString(0);
            this.shippingMethodServerUid = rs.getString(1);
            this.shippingInfo = rs.getString(2);
            this.timestamp = rs.getDate(3);
            this.synced = rs.getBoolean(4);
        }
        rs.close();
        return true;
    }

    @Override
    protected void saveOrDelete(boolean delete) {
        // REPLACE rewrites the whole row from the fields, so the fields are loaded first to keep
        // stored values for columns the caller did not set.
        ensureHydrated();
        ModelContext context = getContext();
        LocalDB localDB = null;
        if (context != null) {
            localDB = context.getLocalDB();
        }
        SqliteDB db = localDB != null ? localDB.getDb() : null;
        if (db == null) {
            return;
        }
        if (delete) {
            db.execute("DELETE FROM " + "order_selected_shipping_method" + " WHERE uid = ?", getUid());
        } else {
            // A row is never written without a timestamp; a missing one becomes the save time.
            if (this.timestamp == null) {
                this.timestamp = new Date();
            }
            String tableName = "REPLACE INTO " + "order_selected_shipping_method" + " (uid, order_uid, shipping_method_server_uid, shipping_info, timestamp, synced) VALUES (?, ?, ?, ?, ?, ?)";
            ArrayList<Object> args = new ArrayList<>();
            // Arguments must stay in the same order as the columns named in the REPLACE statement.
            args.add(getUid());
            args.add(this.orderUid);
            args.add(this.shippingMethodServerUid);
            args.add(this.shippingInfo);
            args.add(this.timestamp);
            args.add(Boolean.valueOf(this.synced));
            db.execute(tableName, args);
        }
    }

    @Override
    @NonNull
    protected DataObject createInstance(@Nullable ModelContext ctx, @NonNull String uid) {
        return new OrderSelectedShippingMethod(ctx, uid);
    }

    @Override
    @NonNull
    public String getTableName() {
        return "order_selected_shipping_method";
    }

    @Override
    @NonNull
    protected SqliteResultSet queryResultSet(@Nullable DataObjectFilter filters, @Nullable DataObjectSort sorts) {
        LocalDB localDB;
        ModelContext context = getContext();
        SqliteDB db = null;
        if (context != null) {
            localDB = context.getLocalDB();
        } else {
            localDB = null;
        }
        if (localDB != null) {
            db = localDB.getDb();
        }
        if (db == null) {
            return new SqliteResultSet();
        }
        ArrayList<Object> args = new ArrayList<>();
        // The sort argument is ignored here: results are always the distinct uids, ordered by uid.
        String joins = "SELECT DISTINCT ossm.uid FROM " + "order_selected_shipping_method" + " AS ossm";
        String conditions = "";
        if (filters != null) {
            if (filters.yearCode != null) {
                // yearCode is matched against order_uid and isGiftCard against synced; the second
                // clause starts with AND only when the first was added, so both set gives " WHERE
                // ossm.order_uid = ? AND ossm.synced = ?" with args [yearCode, isGiftCard].
                conditions = conditions + " WHERE" + " ossm.order_uid = ?";
                args.add(filters.yearCode);
            }
            if (filters.isGiftCard != null) {
                conditions = conditions + (conditions.length() != 0 ? " AND" : " WHERE") + " ossm.synced = ?";
                args.add(filters.isGiftCard);
            }
        }
        String order = " ORDER BY" + " ossm.uid";
        String query = joins + conditions + order;
        return db.rawQuery(query, args);
    }

    @NonNull
    public OrderSelectedShippingMethod createByOrderUid(@NonNull String orderUid) {
        // The order uid is passed as the record uid, and orderUid is set on the returned object
        // directly.
        OrderSelectedShippingMethod result = DataObjectKt.get(this, orderUid);
        result.orderUid = orderUid;
        return result;
    }
}
