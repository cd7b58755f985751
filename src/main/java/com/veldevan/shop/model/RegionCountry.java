/*
 * Models a country in the region data, keyed by country code, in Region scope with a Static
 * source. queryResultSet lists distinct country codes from the region table in the app database.
 * It narrows the list by two optional filter fields and by Region.addVersionFilter; exists checks
 * the same table. hydrate loads nothing and returns false. Instead, getName builds a localized
 * country name from the uid and the first language from getLanguages. getLanguages queries
 * RegionLanguage with the uid as filter token and caches the resulting list.
 */
package com.veldevan.shop.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.gateway.TextUtils2;

import com.veldevan.kernel.CollectionUtil;
import com.veldevan.kernel.Logger;
import com.veldevan.kernel.SqliteDB;
import com.veldevan.kernel.SqliteResultSet;
import com.okta.commons.lang.Collections;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

@SuppressWarnings({"WeakerAccess", "unused"})
public class RegionCountry extends DataObject {

  private static final String TAG = RegionCountry.class.getSimpleName();

  private String name;
  private ArrayList<RegionLanguage> languages;

  public static @NonNull RegionCountry create(@Nullable DataObject parent) {
    return new RegionCountry(parent.getContext(), "");
  }

  private RegionCountry(@Nullable ModelContext inContext, @NonNull String inUid) {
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
    // LIMIT 1 stops at the first hit, since one country code can appear in many region rows.
    String sql = "SELECT country_code FROM region WHERE country_code = ? LIMIT 1";
    return db.queryString(sql, uid) != null;
  }

  @Override
  protected boolean hydrate() {
    // No fields come from the database here; getName and getLanguages compute and cache their
    // values on demand.
    return false;
  }

  @Override
  protected @NonNull DataObject createInstance(@Nullable ModelContext inContext, @NonNull String inUid) {
    return new RegionCountry(inContext, inUid);
  }

  @Override
  protected @NonNull SqliteResultSet queryResultSet(@Nullable DataObjectFilter filter, @Nullable DataObjectSort sort) {

    // Uses the app database from the context, not the region database.
    SqliteDB db = getContext() != null ? getContext().getAppDB() : null;

    if (db == null) {
      return new SqliteResultSet();
    }

    List<Object> params = new ArrayList<>();
    StringBuilder join = new StringBuilder();
    StringBuilder where = new StringBuilder();
    String order = "";

    // Each filter value adds one condition and one bound parameter in the same order, so
    // placeholders and params stay aligned.
    String color = filter == null ? null : filter.colorCode;
    if (color != null) {

      // The length check picks WHERE for the first condition and AND after it. With both filters
      // set, the text is " WHERE r.uid = ? AND r.language_code = ?".
      if (where.length() > 0) {
        where.append(" AND");
      } else {
        where.append(" WHERE");
      }

      where.append(" r.uid = ?");
      params.add(color);
    }

    String size = filter == null ? null : filter.itemNumber;
    if (size != null) {

      if (where.length() > 0) {
        where.append(" AND");
      } else {
        where.append(" WHERE");
      }

      where.append(" r.language_code = ?");
      params.add(size);
    }


    // Receives the same builders and params list, so any clauses it adds come after the filter
    // conditions and any values bind after theirs.
    Region.addVersionFilter(db, join, where, params);

    // Compose sort.

    if (sort != null) {

      String d = sort.getDirection().getSqlValue();

      // Ordinal 0 is the default sort; the other listed sorts are not supported here.
      switch (sort.getName().ordinal()) {
        case 0:
          // Orders by country code in the requested direction. Unlisted ordinals add no order and
          // log nothing.
          order = TextUtils2.concatThreeStrings(order, " ORDER BY r.country_code ", d);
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

    // DISTINCT collapses the many region rows per country into one code each. The join text
    // precedes the where text, as SQL requires.
    String sql = "SELECT DISTINCT r.country_code FROM region AS r"
                 + join
                 + where
                 + order;

    return db.rawQuery(sql, params);
  }

  /*
   *
   * SUPPORT.
   *
   */

  @Nullable public String getName() {

    // The name is computed once and then cached.
    if (name == null) {
      RegionLanguage language = CollectionUtil.first(getLanguages());
      // With no language, the locale has an empty language and the uid as its country. For
      // example, uid "FR" with language uid "fr" gives fr_FR, whose country displays as "France"
      // in that same locale.
      Locale locale = new Locale(language != null ? language.getUid() : "", getUid());
      name = locale.getDisplayCountry(locale);
    }

    return name;
  }

  /*
   *
   * ACCESSORS.
   *
   */

  @NonNull ArrayList<RegionLanguage> getLanguages() {

    // The list is queried once; later calls return the cached list, even when it is empty.
    if (languages == null) {

      DataObjectFilter filter = new DataObjectFilter();
      // The country uid is passed as the filter token, with no sort.
      filter.token = getUid();
      RegionLanguage language = new RegionLanguage(this);
      languages = language.queryList(filter, null);
    }

    return languages;
  }

  /*
   *
   * TABLE GETTERS.
   *
   */

  @Override
  public @NonNull String getTableName() {
    return "region_country_language";
  }
}
