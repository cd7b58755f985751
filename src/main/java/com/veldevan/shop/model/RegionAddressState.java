/*
 * Represents one address state row from the region_address_state table of the region database, as
 * a DataObject in Region scope with a Static source. queryResultSet returns the uid column of the
 * table, optionally sorted, and createInstance builds an object for a given uid. hydrate fills
 * code and name from the row with this object's uid. The accessors call ensureHydrated before
 * returning those cached fields. Both hydrate and queryResultSet need a model context with a
 * region database to do any work.
 */
package com.veldevan.shop.model;

import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.gateway.TextUtils2;

import com.veldevan.kernel.Logger;
import com.veldevan.kernel.SqliteDB;
import com.veldevan.kernel.SqliteResultSet;
import com.okta.commons.lang.Collections;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

@SuppressWarnings({"WeakerAccess", "unused", "unchecked"})
public class RegionAddressState extends DataObject {

  private static final String TAG = RegionAddressState.class.getSimpleName();

  private String name;
  private String code;

  public static RegionAddressState create(@Nullable DataObject parent) {
    // Off the main thread an error is logged, but the shared model context is still used.
    if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
      Logger.e(TAG, "Must provide context bearer when called off of main thread");
    }
    ModelContext context = Model.getSharedInstance().getContext();
    // The parent argument is never read; the instance always gets the shared model context and an
    // empty uid.
    return new RegionAddressState(context, "");
  }

  private RegionAddressState(@Nullable ModelContext inContext, @NonNull String inUid) {
    super(inContext, inUid);
  }

  @Override
  @NotNull
  public DataObjectScope getScope() {
    return DataObjectScope.Region;
  }

  @Override
  @NotNull
  public List<DataObjectSource> getSources() {
    return Collections.toList(new DataObjectSource[]{DataObjectSource.Static});
  }

  @Override
  protected boolean exists(@NotNull SqliteDB db, @NotNull String uid) {
    String sql = "SELECT uid FROM region_address_state WHERE uid = ?";
    // A row exists when the lookup returns a non-null uid string.
    return db.queryString(sql, uid) != null;
  }

  @Override
  protected @NonNull DataObject createInstance(@Nullable ModelContext inContext, @NonNull String inUid) {
    return new RegionAddressState(inContext, inUid);
  }

  // Override to customize hydration.

  @Override
  protected boolean hydrate() {

    // Without a context or region database, hydration returns false and leaves the fields unset.
    SqliteDB db = getContext() != null ? getContext().getRegionDB() : null;
    if(db == null) {
      return false;
    }

    String table = getTableName();
    String sql = TextUtils2.concatThreeStrings("SELECT code, name FROM ", table," WHERE uid = ? ");
    SqliteResultSet res = db.rawQuery(sql, getUid());

    // Only the first matching row is read. If none matches, the fields keep their values and
    // hydrate still returns true.
    if (res.next()) {
      code = res.getString(res.getColumnIndex("code"));
      name = res.getString(res.getColumnIndex("name"));
    }

    res.close();

    return true;
  }

  @Override
  protected @NonNull SqliteResultSet queryResultSet(@Nullable DataObjectFilter filter, @Nullable DataObjectSort sort) {

    SqliteDB db = getContext() != null ? getContext().getRegionDB() : null;

    if (db == null) {
      // Returns an empty result set so callers see no rows when no database is available.
      return new SqliteResultSet();
    }

    // params stays empty: the filter is ignored and the statement binds no values.
    List<Object> params = new ArrayList<>();
    String order = "";

    // Compose sort.

    if (sort != null) {

      String d = sort.getDirection().getSqlValue();

      // Ordinal 0 is the default sort; the other listed sorts are not supported here.
      switch (sort.getName().ordinal()) {
        // Appends the display_order clause with the direction's SQL text. Unlisted ordinals, such
        // as 4, add no order and log nothing.
        case 0:
          order = TextUtils2.concatThreeStrings(order, " ORDER BY ras.display_order ", d);
          break;
        case 1:
        case 2:
        case 3:
        case 5:
        case 6:
          Logger.e(TAG, sort.getName() + " is not supported ");
          break;
      }
    }

    // With no order clause, uids come back in whatever order the database yields.
    String sql = "SELECT uid FROM region_address_state AS ras" + order;

    return db.rawQuery(sql, params);
  }

  /*
   *
   * ACCESSORS.
   *
   */

  @Nullable public String getName() {
    // Returns null when no row matched or hydration could not run.
    ensureHydrated();
    return name;
  }

  @Nullable public String getCode() {
    create(null);
    ensureHydrated();
    return code;
  }

  /*
   *
   * TABLE GETTERS.
   *
   */

  @Override
  public @NonNull String getTableName() {
    return "region_address_state";
  }
}
