/*
 * Keeps the shipping methods offered for an order in the local table order_shipping_method, one
 * row per order and server method pair, with the order uid and server uid joined by ":::" as the
 * row uid. Every getter calls ensureHydrated before reading a field, and the fields are filled
 * from the row by hydrate. The update methods compare each incoming value with the loaded one,
 * save the whole row with REPLACE only when something differs, and notify status listeners on a
 * real change. The amount is held as a Currency but stored as a count of minor units. Queries can
 * filter by order and by sync flag, and sort by display order or by amount.
 */
package com.veldevan.shop.model;

import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.veldevan.kernel.Currency;
import com.veldevan.kernel.Logger;
import com.veldevan.kernel.SqliteDB;
import com.veldevan.kernel.SqliteResultSet;
import com.veldevan.shop.util.CallingContext;
import com.okta.commons.lang.Collections;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public class OrderShippingMethod extends DataObject {

    private static final String logTag = OrderShippingMethod.class.getSimpleName();
    private Currency amount;
    private Date deliveryDate;
    private String deliveryMessage;
    private Double estimateMaxSeconds;
    private Double estimateMinSeconds;
    private String name;
    private String orderUid;
    private String serverUid;
    private Date shipDate;
    /**
     * A new instance starts unsynced until hydrate or an update sets the flag.
     */
    private boolean synced = false;
    private Date timestamp;

    private OrderShippingMethod(@Nullable ModelContext ctx, @NonNull String uid) {
        super(ctx, uid);
    }

    @NonNull
    public static OrderShippingMethod create(@Nullable DataObject dataObject) {
        if (dataObject == null && Looper.getMainLooper().getThread() != Thread.currentThread()) {
            Logger.e(logTag, "Must provide context bearer when called off of main thread");
        }
        // A null bearer off the main thread is only logged; the instance is still built with the
        // shared model context.
        return new OrderShippingMethod(dataObject != null ? dataObject.getContext() : Model.getSharedInstance().getContext(), "");
    }

    @NonNull
    public OrderShippingMethod createForKey(@NonNull String orderUid, @NonNull String serverUid) {
        // For example, order "A1" and server method "S9" give the uid "A1:::S9"; both parts are
        // also set on the result.
        OrderShippingMethod result = DataObjectKt.get(this, orderUid + ":::" + serverUid);
        result.orderUid = orderUid;
        result.serverUid = serverUid;
        return result;
    }

    @Nullable
    public Double getEstimateMaxSeconds() {
        ensureHydrated();
        return this.estimateMaxSeconds;
    }

    @Nullable
    public Double getEstimateMinSeconds() {
        ensureHydrated();
        return this.estimateMinSeconds;
    }

    @Nullable
    public OrderShippingMethod findForKey(@NonNull String orderUid, @NonNull String serverUid) {
        // Uses the same key scheme as createForKey; only a found result gets orderUid and
        // serverUid set, and a missing row gives null.
        OrderShippingMethod result = DataObjectKt.findByUid(this, orderUid + ":::" + serverUid);
        if (result != null) {
            result.orderUid = orderUid;
            result.serverUid = serverUid;
        }
        return result;
    }

    public boolean isSynced() {
        ensureHydrated();
        return this.synced;
    }

    @Nullable
    public String getName() {
        ensureHydrated();
        return this.name;
    }

    @Nullable
    public String getOrderUid() {
        ensureHydrated();
        return this.orderUid;
    }

    @Nullable
    public String getDisplayName() {
        ensureHydrated();
        ensureHydrated();
        // The local name wins; otherwise the name comes from region_shipping_method in the region
        // database, matched by serverUid, and null is returned if neither source has one or no
        // region database is available.
        String str = this.name;
        if (str != null) {
            return str;
        }
        ensureHydrated();
        String serverUid = this.serverUid;
        ModelContext context = getContext();
        SqliteDB db = null;
        if (context != null) {
            db = context.getRegionDB();
        }
        String name2 = db == null ? null : db.queryString("SELECT name FROM region_shipping_method WHERE uid = ?", serverUid);
        if (name2 != null) {
            return name2;
        }
        return null;
    }

    @Nullable
    public String getServerUid() {
        ensureHydrated();
        return this.serverUid;
    }

    public boolean update(@Nullable String name2, @Nullable Currency amount2, @Nullable Double estimateMinSeconds2, @Nullable Double estimateMaxSeconds2, @Nullable Date deliveryDate2, @Nullable String deliveryMessage2, @Nullable Date shipDate2, @NonNull Date timestamp2, boolean synced2, @Nullable CallingContext callingContext) {
        OrderShippingMethod orderShippingMethod = this;
        ensureHydrated();
        // Each descriptive field is compared with Objects.equals, so the amount comparison uses
        // Currency's equals.
        boolean isChanged = !Objects.equals(orderShippingMethod.name, name2);
        if (isChanged) {
            orderShippingMethod.name = name2;
        }
        if (!Objects.equals(orderShippingMethod.amount, amount2)) {
            orderShippingMethod.amount = amount2;
            isChanged = true;
        }
        if (!Objects.equals(orderShippingMethod.estimateMinSeconds, estimateMinSeconds2)) {
            orderShippingMethod.estimateMinSeconds = estimateMinSeconds2;
            isChanged = true;
        }
        if (!Objects.equals(orderShippingMethod.estimateMaxSeconds, estimateMaxSeconds2)) {
            orderShippingMethod.estimateMaxSeconds = estimateMaxSeconds2;
            isChanged = true;
        }
        if (!Objects.equals(orderShippingMethod.deliveryDate, deliveryDate2)) {
            orderShippingMethod.deliveryDate = deliveryDate2;
            isChanged = true;
        }
        if (!Objects.equals(orderShippingMethod.deliveryMessage, deliveryMessage2)) {
            orderShippingMethod.deliveryMessage = deliveryMessage2;
            isChanged = true;
        }
        if (!Objects.equals(orderShippingMethod.shipDate, shipDate2)) {
            orderShippingMethod.shipDate = shipDate2;
            isChanged = true;
        }
        // Timestamp and sync flag are persisted but don't count as a reported change
        boolean isStateChanged = false;
        // timestamp2 is non-null, so after a change the stored timestamp is the caller's value,
        // not the save time.
        if (!Objects.equals(orderShippingMethod.timestamp, timestamp2)) {
            orderShippingMethod.timestamp = timestamp2;
            isStateChanged = true;
        }
        if (orderShippingMethod.synced != synced2) {
            orderShippingMethod.synced = synced2;
            isStateChanged = true;
        }
        // A change to only the timestamp or the sync flag saves the row but returns false and
        // sends no notification.
        if (isStateChanged || isChanged) {
            persist();
        }
        if (isChanged) {
            DataObjectStatus.notifyStatus(this, callingContext);
        }
        return isChanged;
    }

    @Nullable
    public Date getTimestamp() {
        ensureHydrated();
        return this.timestamp;
    }

    public boolean updatePricing(@Nullable String name2, @Nullable Currency amount2, @Nullable Double estimateMinSeconds2, @Nullable Double estimateMaxSeconds2, @Nullable CallingContext callingContext) {
        OrderShippingMethod orderShippingMethod = this;
        ensureHydrated();
        // Only the name, the amount and the two estimates are compared; the delivery date,
        // delivery message and ship date are left as stored.
        boolean isChanged = !Objects.equals(orderShippingMethod.name, name2);
        if (isChanged) {
            orderShippingMethod.name = name2;
        }
        if (!Objects.equals(orderShippingMethod.amount, amount2)) {
            orderShippingMethod.amount = amount2;
            isChanged = true;
        }
        if (!Objects.equals(orderShippingMethod.estimateMinSeconds, estimateMinSeconds2)) {
            orderShippingMethod.estimateMinSeconds = estimateMinSeconds2;
            isChanged = true;
        }
        if (!Objects.equals(orderShippingMethod.estimateMaxSeconds, estimateMaxSeconds2)) {
            orderShippingMethod.estimateMaxSeconds = estimateMaxSeconds2;
            isChanged = true;
        }
        // With no pricing change, this returns false without saving or touching the timestamp and
        // sync flag.
        if (!isChanged) {
            return isChanged;
        }
        // Any pricing change is stamped with the current time and marked unsynced before the save,
        // so it will be picked up as pending.
        orderShippingMethod.timestamp = new Date();
        orderShippingMethod.synced = false;
        persist();
        DataObjectStatus.notifyStatus(this, callingContext);
        return isChanged;
    }

    @Override
    @NonNull
    public DataObject getRelated(@NonNull String relationName) {
        return (OrderShippingMethod) super.getRelated(relationName);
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
            db.execute("DELETE FROM order_shipping_method WHERE 1");
        }
    }

    @Override
    protected boolean exists(@NotNull SqliteDB db, @NotNull String uid) {
        // The query returns a uid only when a matching row exists, so any non-null result means
        // the uid exists.
        return db.queryString("SELECT uid FROM order_shipping_method WHERE uid = ?", uid) != null;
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
        SqliteResultSet rs = db.rawQuery("SELECT order_uid, server_uid, name, amount, estimate_min_seconds, estimate_max_seconds, delivery_date, delivery_message, ship_date, timestamp, synced FROM order_shipping_method WHERE uid = ?", getUid());
        if (rs.next()) {
            this.orderUid = rs.getString(0);
            this.serverUid = rs.getString(1);
            this.name = rs.getString(2);
            // The amount column holds the minor units written by saveOrDelete, read back into a
            // Currency here.
            this.amount = rs.getCurrency(3);
            this.estimateMinSeconds = rs.getDouble(4);
            this.estimateMaxSeconds = rs.getDouble(5);
            this.deliveryDate = rs.getDate(6);
            this.deliveryMessage = rs.getString(7);
            this.shipDate = rs.getDate(8);
            this.timestamp = rs.getDate(9);
            this.synced = rs.getBoolean(10);
        }
        rs.close();
        return true;
    }

    @Override
    protected void saveOrDelete(boolean delete) {
        LocalDB localDB;
        // REPLACE rewrites the whole row from the fields, so the fields are loaded first to keep
        // stored values for columns the caller did not set.
        ensureHydrated();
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
            return;
        }
        if (delete) {
            db.execute("DELETE FROM order_shipping_method WHERE uid = ?", getUid());
            return;
        }
        // A row is never written without a timestamp; a missing one becomes the save time.
        if (this.timestamp == null) {
            this.timestamp = new Date();
        }
        ArrayList<Object> args = new ArrayList<>();
        args.add(getUid());
        args.add(this.orderUid);
        args.add(this.serverUid);
        args.add(this.name);
        Currency currency = this.amount;
        // The amount is stored as its minor units in a Long, for example 1299 for a Currency whose
        // getMinorUnits returns 1299, or as null when there is no amount.
        Long l = null;
        if (currency != null) {
            l = Long.valueOf(currency.getMinorUnits());
        }
        args.add(l);
        args.add(this.estimateMinSeconds);
        args.add(this.estimateMaxSeconds);
        args.add(this.deliveryDate);
        args.add(this.deliveryMessage);
        args.add(this.shipDate);
        args.add(this.timestamp);
        args.add(Boolean.valueOf(this.synced));
        // The twelve placeholders are filled in the order the values were added to args.
        db.execute("REPLACE INTO order_shipping_method(uid, order_uid, server_uid, name, amount, estimate_min_seconds, estimate_max_seconds, delivery_date, delivery_message, ship_date, timestamp, synced) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", args);
    }

    @Override
    @NonNull
    protected DataObject createInstance(@Nullable ModelContext ctx, @NonNull String uid) {
        return new OrderShippingMethod(ctx, uid);
    }

    @Override
    @NonNull
    public String getTableName() {
        return "order_shipping_method";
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
        String joins = "SELECT DISTINCT osm.uid FROM order_shipping_method AS osm";
        String conditions = "";
        if (filters != null) {
            if (filters.yearCode != null) {
                // yearCode is matched against order_uid and isGiftCard against synced; the second
                // clause starts with AND only when the first was added.
                conditions = conditions + " WHERE" + " osm.order_uid = ?";
                args.add(filters.yearCode);
            }
            if (filters.isGiftCard != null) {
                conditions = conditions + (conditions.length() != 0 ? " AND" : " WHERE") + " osm.synced = ?";
                args.add(filters.isGiftCard);
            }
        }
        String order = "";
        if (sorts != null) {
            // The clause is chosen by the ordinal of the sort name. Ordinal 0 sorts by display
            // order, then amount, then uid. Ordinal 6 sorts by amount first, so with a direction
            // of DESC it gives " ORDER BY osm.amount DESC, osm.display_order DESC, osm.uid".
            // Ordinals 1, 2, 3 and 5 are logged as unsupported, and any other ordinal adds no
            // ORDER BY.
            String direction = sorts.getDirection().toSql();
            int ordinal = sorts.getName().ordinal();
            if (ordinal == 0) {
                order = order + " ORDER BY osm.display_order " + direction + ", osm.amount " + direction + ", osm.uid";
            } else if (ordinal == 1 || ordinal == 2 || ordinal == 3 || ordinal == 5) {
                Logger.e(logTag, sorts + " is not supported");
            } else if (ordinal == 6) {
                order = order + " ORDER BY osm.amount " + direction + ", osm.display_order " + direction + ", osm.uid";
            }
        }
        // Without a sort, no ORDER BY is added, so SQLite returns rows in no guaranteed order.
        return db.rawQuery(joins + conditions + order, args);
    }

    @Nullable
    public Currency getAmount() {
        ensureHydrated();
        return this.amount;
    }

    /** A method is available while the server offers it, which gives it a server id. */
    public boolean isAvailable() {
        ensureHydrated();
        // A deleted object is never available, even if it still has a server uid.
        return !isDeleted() && serverUid != null;
    }
}
