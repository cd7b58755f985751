/*
 * Represents one phone number format read from the app database, with app scope and a static
 * source. The format is loaded lazily by ensureHydrated before getPhoneFormat returns it. An
 * instance from create has only a context and an empty uid. It serves to list formats through
 * queryResultSet, optionally narrowed to one region through a link table, and to wrap each uid
 * through createInstance. All database access goes through the context's getAppDB, and a missing
 * context or database yields no data rather than an error.
 */
package com.veldevan.shop.model;

import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.veldevan.kernel.Logger;
import com.veldevan.kernel.SqliteDB;
import com.veldevan.kernel.SqliteResultSet;
import com.okta.commons.lang.Collections;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class PhoneNumberFormat extends DataObject {
   private static final String TAG = PhoneNumberFormat.class.getSimpleName();
   private String phoneFormat;

   private PhoneNumberFormat(@Nullable ModelContext context, @NonNull String uid) {
      super(context, uid);
   }

   @NonNull
   public static PhoneNumberFormat create(@Nullable DataObject bearer) {
      // Off the main thread a missing bearer is logged as an error, yet the shared model's context
      // is still used.
      if (bearer == null && Looper.getMainLooper().getThread() != Thread.currentThread()) {
         Logger.e(TAG, "Must provide context bearer when called off of main thread");
      }

      ModelContext context;
      if (bearer == null) {
         context = Model.getSharedInstance().getContext();
      } else {
         context = bearer.getContext();
      }

      return new PhoneNumberFormat(context, "");
   }

   public String getPhoneFormat() {
      this.ensureHydrated();
      // Null when the uid has no row or no database is reachable, since hydrate leaves the field
      // unset in those cases.
      return this.phoneFormat;
   }

   @Override
   @NotNull
   public DataObjectScope getScope() {
      return DataObjectScope.App;
   }

   @Override
   @NotNull
   public List<DataObjectSource> getSources() {
      return Collections.toList(new DataObjectSource[]{DataObjectSource.Static});
   }

   @Override
   protected boolean exists(@NotNull SqliteDB db, @NotNull String uid) {
      return db.selectValue("SELECT uid FROM phone_number_format WHERE uid = ?", uid) != null;
   }

   @Override
   protected boolean hydrate() {
      ModelContext context = getContext();
      SqliteDB db;
      // Formats are read from the app database, not from the local database that OrderTax rows
      // use.
      if (context == null) {
         db = null;
      } else {
         db = context.getAppDB();
      }
      // A missing database returns false, while a uid with no row still returns true with
      // phoneFormat left unchanged.
      if (db == null) {
         return false;
      }
      SqliteResultSet set = db.query("SELECT phone_format, digits FROM " + "phone_number_format" + " WHERE uid = ?",
            getUid());
      if (set.next()) {
         this.phoneFormat = set.getString(0);
         set.getInt(1);
      }
      set.close();
      return true;
   }

   @Override
   @NonNull
   protected DataObject createInstance(@Nullable ModelContext context, @NonNull String uid) {
      return new PhoneNumberFormat(context, uid);
   }

   @Override
   @NonNull
   protected SqliteResultSet queryResultSet(@Nullable DataObjectFilter filter, @Nullable DataObjectSort sort) {
      ModelContext context = getContext();
      SqliteDB db;
      if (context == null) {
         db = null;
      } else {
         db = context.getAppDB();
      }
      if (db == null) {
         return new SqliteResultSet();
      }
      List<Object> args = new ArrayList<>();
      String join = "";
      // With a region uid, the inner join keeps only formats linked to that region in
      // region_phone_number_format_link. Without one, every format is listed. No ORDER BY is
      // added, so the row order is whatever SQLite returns.
      if (filter != null) {
         String regionUid = filter.regionUid;
         if (regionUid != null) {
            join = ""
                  + " INNER JOIN region_phone_number_format_link AS rpnfl ON rpnfl.phone_format_uid = pnf.uid AND rpnfl.region_uid = ?";
            args.add(regionUid);
         }
      }
      return db.query("SELECT uid FROM phone_number_format AS pnf" + join, args);
   }

   @Override
   @NonNull
   public String getTableName() {
      return "phone_number_format";
   }
}
