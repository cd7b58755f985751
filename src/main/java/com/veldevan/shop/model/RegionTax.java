/*
 * Represents one tax entry from the region_tax table of the region database, as a DataObject in
 * Region scope with a Static source. hydrate reads the name and two ATG field names for the
 * entry's uid. Each accessor calls ensureHydrated before returning its cached value.
 * queryResultSet ignores the filter and lists every tax uid, ordered by display order when ordinal
 * 0 is requested.
 */
package com.veldevan.shop.model;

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

@SuppressWarnings({"WeakerAccess", "unused"})
public class RegionTax extends DataObject {

  public static final String TAG = RegionTax.class.getSimpleName();

  private String name;
  private String priceSummaryField;
  private String taxPriceInfoField;

  public static @NonNull RegionTax create(@Nullable DataObject parent) {
    return new RegionTax(parent.getContext(), "");
  }

  private RegionTax(@Nullable ModelContext inContext, @NonNull String inUid) {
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
    String sql = "SELECT uid FROM region_tax WHERE uid = ?";
    return db.queryString(sql, uid) != null;
  }

  @Override
  protected boolean hydrate() {

    // With no context or database, nothing loads and hydrate returns false.
    SqliteDB db = getContext() != null ? getContext().getRegionDB() : null;
    if (db == null) {
      return false;
    }

    String table = getTableName();
    String sql = TextUtils2.concatThreeStrings("SELECT name, atg_price_summary_field, atg_tax_price_info_field FROM ",
                                               table,
                                               " WHERE uid = ?");
    SqliteResultSet res = db.rawQuery(sql, getUid());

    // Indexes 0 to 2 follow the select list: name, atg_price_summary_field, then
    // atg_tax_price_info_field.
    if (res.next()) {
      name = res.getString(0);
      priceSummaryField = res.getString(1);
      taxPriceInfoField = res.getString(2);
    }

    // Closed whether or not a row matched. With no row, the fields keep their previous values and
    // hydrate still returns true.
    res.close();

    return true;
  }

  @Override
  protected @NonNull DataObject createInstance(@Nullable ModelContext inContext, @NonNull String inUid) {
    return new RegionTax(inContext, inUid);
  }

  @Override
  protected @NonNull SqliteResultSet queryResultSet(@Nullable DataObjectFilter filter, @Nullable DataObjectSort sort) {

    SqliteDB db = getContext() != null ? getContext().getRegionDB() : null;

    if (db == null) {
      return new SqliteResultSet();
    }

    String order = "";

    // Compose sort.

    if (sort != null) {

      String d = sort.getDirection().getSqlValue();

      // Ordinal 0 is the default sort; the other listed sorts are not supported here.
      switch (sort.getName().ordinal()) {
        case 0:
          // The requested direction applies to display_order. Unlisted ordinals add no order and
          // log nothing.
          order = TextUtils2.concatThreeStrings(order, " ORDER BY rt.display_order ", d);
          break;
        case 1:
        case 2:
        case 3:
        case 5:
        case 6:
          Logger.e(this, sort + " is not supported");
          break;
      }
    }

    // Puts the select in front of any sort clause, giving "SELECT uid FROM region_tax AS rt ORDER
    // BY rt.display_order " plus the direction.
    order = TextUtils2.concatTwoStrings("SELECT uid FROM region_tax AS rt", order);

    // An empty parameter list is passed because the statement has no placeholders.
    return db.rawQuery(order, new ArrayList<>());
  }

  /*
   *
   * ACCESSORS.
   *
   */

  public @Nullable String getName() {
    // Returns null when no row matched or hydration could not run.
    ensureHydrated();
    return name;
  }

  public @Nullable String getPriceSummaryField() {
    // Holds the value of the atg_price_summary_field column for this uid.
    ensureHydrated();
    return priceSummaryField;
  }


  public @Nullable String getTaxPriceInfoField() {
    // Holds the value of the atg_tax_price_info_field column for this uid.
    ensureHydrated();
    return taxPriceInfoField;
  }

  /*
   *
   * TABLE GETTERS.
   *
   */

  @Override
  public @NonNull String getTableName() {
    return "region_tax";
  }
}
