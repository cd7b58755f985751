/*
 * Describes one credit card type from the region_credit_card table of the region database, as a
 * DataObject in Region scope with a Static source. hydrate loads the ATG and Apple Pay support
 * flags for the card's uid. getApplePaySupported and addCardIcon call ensureHydrated before
 * reading those flags. addCardIcon maps the uid to a CreditCardType and, for a known,
 * ATG-supported card, adds an ImageView with the type's icon and label to a container.
 * queryResultSet lists card uids, optionally ordered by display order.
 */
package com.veldevan.shop.model;

import android.view.ViewGroup;
import android.widget.ImageView;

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
public class RegionCreditCard extends DataObject {

  private static final String TAG = RegionCreditCard.class.getSimpleName();

  // Boolean objects stay null until a matching row is hydrated, which keeps "not loaded" apart
  // from false.
  private Boolean applePaySupported;
  private Boolean atgSupported;

  public static @NonNull RegionCreditCard create(@Nullable DataObject parent) {
    return new RegionCreditCard(parent.getContext(), "");
  }

  private RegionCreditCard(@Nullable ModelContext inContext, @NonNull String inUid) {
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
    String sql = "SELECT uid FROM region_credit_card WHERE uid = ?";
    return db.queryString(sql, uid) != null;
  }

  @Override
  protected boolean hydrate() {

    // Without a context or database, nothing is loaded and hydrate returns false.
    SqliteDB db = getContext() != null ? getContext().getRegionDB(): null;
    if(db == null) {
      return false;
    }

    String table = getTableName();
    String sql = TextUtils2.concatThreeStrings("SELECT atg_supported, apple_pay_supported, display_order FROM ",
                                               table,
                                               " WHERE uid = ?");
    SqliteResultSet res = db.rawQuery(sql, getUid());

    // Columns are read by position, so the select list order matters: index 0 is atg_supported and
    // index 1 is apple_pay_supported.
    if (res.next()) {
      atgSupported = res.getBoolean(0);
      applePaySupported = res.getBoolean(1);
      res.getInt(2);
    }

    // Closed whether or not a row matched. With no row, the flags stay null and hydrate still
    // returns true.
    res.close();

    return true;
  }

  @Override
  protected @NonNull DataObject createInstance(@Nullable ModelContext inContext, @NonNull String inUid) {
    return new RegionCreditCard(inContext, inUid);
  }

  @Override
  protected @NonNull SqliteResultSet queryResultSet(@Nullable DataObjectFilter filter, @Nullable DataObjectSort sort) {

    SqliteDB db = getContext() != null ? getContext().getRegionDB() : null;

    if (db == null) {
      return new SqliteResultSet();
    }

    // params stays empty: the filter is ignored and the statement binds nothing.
    List<Object> params = new ArrayList<>();
    String table = getTableName();

    // order holds the whole statement, and a sort appends its clause to it.
    String order = "SELECT uid FROM " + table + " AS rcc";

    // Compose sort.

    if (sort != null) {

      // Ordinal 0 is the default sort; the other listed sorts are not supported here.
      switch (sort.getName().ordinal()) {
        case 0:
          // This case always orders ascending by display order; the sort's direction is not read.
          order = TextUtils2.concatTwoStrings(order, " ORDER BY rcc.display_order ASC");
          break;
        case 1:
        case 2:
        case 3:
        case 5:
        case 6:
          Logger.e(TAG, sort + " is not supported");
          break;
      }
    }

    return db.rawQuery(order, params);
  }

  /*
   *
   * AS A CHILD.
   *
   */

  Boolean getApplePaySupported() {
    // Null means no row matched or hydration could not run.
    ensureHydrated();
    return applePaySupported;
  }

  /*
   *
   * ACCESSORS.
   *
   */

  public void addCardIcon(@NonNull ViewGroup container) {
    ensureHydrated();
    // A null flag counts as unsupported, so no icon is added.
    if (atgSupported != null && atgSupported) {
      CreditCardType cardType = CreditCardType.fromText(getUid());
      // A uid that CreditCardType.fromText does not recognise gives null and adds nothing.
      if (cardType != null) {
        ImageView iconView = new ImageView(container.getContext());
        iconView.setImageResource(cardType.getIconResId());
        // The label also serves as the accessibility description read by screen readers.
        iconView.setContentDescription(cardType.getLabel());
        container.addView(iconView);
      }
    }
  }

  /*
   *
   * TABLE GETTERS.
   *
   */

  @Override
  public @NonNull String getTableName() {
    return "region_credit_card";
  }
}
