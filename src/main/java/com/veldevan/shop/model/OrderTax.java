/*
 * Holds one tax line of an order as a row of the order_tax table in the context's local database.
 * Its fields are loaded lazily through ensureHydrated before any getter or update reads them. An
 * instance made by create carries only a model context and an empty uid, and serves as the
 * starting point for getOrCreate and the overridden query methods. update changes fields in
 * memory, then persists through saveOrDelete and reports status only when something differed. Each
 * database method resolves context, then LocalDB, then SqliteDB, and does nothing or returns an
 * empty result if any link is null.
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
import com.veldevan.shop.util.CallingContext;
import com.okta.commons.lang.Collections;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public class OrderTax extends DataObject {
   private static final String TAG = OrderTax.class.getSimpleName();
   private Currency amount;
   private String currencyCode;
   private Integer displayOrder;
   private String name;
   private String orderUid;
   private String regionTaxUid;

   private OrderTax(@Nullable ModelContext context, @NonNull String uid) {
      super(context, uid);
   }

   @NonNull
   public static OrderTax create(@Nullable DataObject bearer) {
      // Without a bearer the shared model's context is used. Off the main thread this is logged as
      // an error, but creation still goes ahead with that shared context.
      if (bearer == null && Looper.getMainLooper().getThread() != Thread.currentThread()) {
         Logger.e(TAG, "Must provide context bearer when called off of main thread");
      }

      ModelContext context;
      if (bearer == null) {
         context = Model.getSharedInstance().getContext();
      } else {
         context = bearer.getContext();
      }

      return new OrderTax(context, "");
   }

   // A tax row is keyed by its order and its region tax.
   @NonNull
   public OrderTax getOrCreate(@NonNull String orderUid, @NonNull String regionTaxUid) {
      // The uid joins both keys with ":::", so order "o1" and region tax "r9" give uid "o1:::r9".
      // Both keys are then set on the returned instance so that a later save writes them into
      // their own columns.
      OrderTax tax = DataObjectKt.get(this, orderUid + ":::" + regionTaxUid);
      tax.orderUid = orderUid;
      tax.regionTaxUid = regionTaxUid;
      return tax;
   }

   @Nullable
   public Currency getAmount() {
      this.ensureHydrated();
      return this.amount;
   }

   @Nullable
   public String getCurrencyCode() {
      this.ensureHydrated();
      return this.currencyCode;
   }

   @Nullable
   public String getName() {
      this.ensureHydrated();
      return this.name;
   }

   @Nullable
   public String getRegionTaxUid() {
      this.ensureHydrated();
      return this.regionTaxUid;
   }

   @Override
   @NotNull
   public DataObjectScope getScope() {
      return DataObjectScope.Region;
   }

   @Override
   @NotNull
   public List<DataObjectSource> getSources() {
      return Collections.toList(new DataObjectSource[]{DataObjectSource.Local});
   }

   @Override
   @NonNull
   public String getTableName() {
      return "order_tax";
   }

   public boolean update(@Nullable String newName, @Nullable Currency newAmount, @Nullable String newCurrencyCode, @Nullable Integer newDisplayOrder, @Nullable CallingContext callingContext) {
      // Empty strings become null first, so passing "" for a name stored as null is not a change.
      newName = StringUtil.emptyToNull(newName);
      String currency = StringUtil.emptyToNull(newCurrencyCode);
      // Hydrating before the comparisons makes them run against the stored row rather than
      // unloaded fields.
      this.ensureHydrated();
      boolean changed;
      if (!Objects.equals(this.name, newName)) {
         this.name = newName;
         changed = true;
      } else {
         changed = false;
      }

      if (!Objects.equals(this.amount, newAmount)) {
         this.amount = newAmount;
         changed = true;
      }

      if (!Objects.equals(this.currencyCode, currency)) {
         this.currencyCode = currency;
         changed = true;
      }

      if (!Objects.equals(this.displayOrder, newDisplayOrder)) {
         this.displayOrder = newDisplayOrder;
         changed = true;
      }

      // Only a real difference triggers the write and the status notification, and the return
      // value tells the caller whether they happened.
      if (changed) {
         this.persist();
         DataObjectStatus.notifyStatus(this, callingContext);
      }

      return changed;
   }

   @Override
   protected void deleteAll() {
      ModelContext context = getContext();
      SqliteDB db = null;
      LocalDB localDb;
      if (context != null) {
         localDb = context.getLocalDB();
      } else {
         localDb = null;
      }
      if (localDb != null) {
         db = localDb.getDb();
      }
      if (db != null) {
         // WHERE 1 is always true, so every tax row of every order is removed.
         db.execute("DELETE FROM order_tax WHERE 1");
      }
   }

   @Override
   protected boolean exists(@NotNull SqliteDB db, @NotNull String uid) {
      return db.selectValue("SELECT uid FROM order_tax WHERE uid = ?", uid) != null;
   }

   @Override
   protected boolean hydrate() {
      ModelContext context = getContext();
      SqliteDB db = null;
      LocalDB localDb;
      if (context != null) {
         localDb = context.getLocalDB();
      } else {
         localDb = null;
      }
      if (localDb != null) {
         db = localDb.getDb();
      }
      // False is returned only when no database is reachable. A uid with no row still returns true
      // and leaves the fields as they were.
      if (db == null) {
         return false;
      }
      SqliteResultSet set = db.query("SELECT order_uid, region_tax_uid, name, amount, currency_code, display_order FROM "
            + "order_tax" + " WHERE uid = ?", getUid());
      if (set.next()) {
         this.orderUid = set.getString(0);
         this.regionTaxUid = set.getString(1);
         this.name = set.getString(2);
         this.amount = set.getCurrency(3);
         this.currencyCode = set.getString(4);
         this.displayOrder = set.getInt(5);
      }
      set.close();
      return true;
   }

   @Override
   protected void saveOrDelete(boolean delete) {
      // Hydrating first keeps fields not yet loaded into memory from being written back as null by
      // the full-row REPLACE below.
      this.ensureHydrated();
      ModelContext context = getContext();
      LocalDB localDb;
      if (context != null) {
         localDb = context.getLocalDB();
      } else {
         localDb = null;
      }
      SqliteDB db;
      if (localDb != null) {
         db = localDb.getDb();
      } else {
         db = null;
      }
      if (db == null) {
         return;
      }
      if (delete) {
         db.execute("DELETE FROM order_tax WHERE uid = ?", getUid());
      } else {
         // REPLACE writes all seven columns at once, so every field must hold its current value by
         // this point.
         String sql = "REPLACE INTO " + "order_tax"
               + "(uid, order_uid, region_tax_uid, name, amount, currency_code, display_order) VALUES (?, ?, ?, ?, ?, ?, ?)";
         List<Object> values = new ArrayList<>();
         values.add(getUid());
         values.add(this.orderUid);
         values.add(this.regionTaxUid);
         values.add(this.name);
         Currency currentAmount = this.amount;
         // The amount is stored as an integer count of minor units; for example, 12.34 in a
         // two-decimal currency becomes 1234. A null amount stays null.
         values.add(currentAmount != null ? Long.valueOf(currentAmount.getMinorUnits()) : null);
         values.add(this.currencyCode);
         values.add(this.displayOrder);
         db.execute(sql, values);
      }
   }

   @Override
   @NonNull
   protected DataObject createInstance(@Nullable ModelContext context, @NonNull String uid) {
      return new OrderTax(context, uid);
   }

   @Override
   @NonNull
   protected SqliteResultSet queryResultSet(@Nullable DataObjectFilter filter, @Nullable DataObjectSort sort) {
      ModelContext context = getContext();
      SqliteDB db = null;
      LocalDB localDb;
      if (context != null) {
         localDb = context.getLocalDB();
      } else {
         localDb = null;
      }
      if (localDb != null) {
         db = localDb.getDb();
      }
      if (db == null) {
         return new SqliteResultSet();
      }
      List<Object> args = new ArrayList<>();
      String where;
      // Only the filter's order uid narrows the query. With filter orderUid "o1" the query becomes
      // SELECT DISTINCT ot.uid FROM order_tax AS ot WHERE ot.order_uid = ? ORDER BY
      // ot.display_order, ot.uid with args ["o1"]. Without it, every tax row is listed.
      if (filter != null && filter.orderUid != null) {
         where = "" + " WHERE" + " ot.order_uid = ?";
         args.add(filter.orderUid);
      } else {
         where = "";
      }
      // Ordering by display_order and then by uid gives rows with equal display orders a fixed
      // sequence.
      return db.query("SELECT DISTINCT ot.uid FROM order_tax AS ot" + where
            + ("" + " ORDER BY" + " ot.display_order, ot.uid"), args);
   }
}
