/*
 * Looks up country name synonyms in the region_country_synonym table of the region database, as a
 * DataObject in Region scope with a Static source. hasSynonym puts a keyword into a filter and
 * asks queryMap whether anything matches. queryResultSet turns that filter into an equality test
 * between rcs.name_nocase and the lowercased keyword. create takes its context from the parent
 * when one is given, and otherwise from the shared model.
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

@SuppressWarnings({"WeakerAccess", "unused"})
public class RegionCountrySynonym extends DataObject {

  private static final String TAG = RegionCountrySynonym.class.getSimpleName();

  public static @NonNull RegionCountrySynonym create(@Nullable DataObject parent) {

    ModelContext context;

    // The error is logged only when no parent is given, since a parent supplies its own context.
    if (parent == null && Looper.getMainLooper().getThread() != Thread.currentThread()) {
      Logger.e(TAG, "Must provide context bearer when called off of main thread");
    }

    context = parent == null ? Model.getSharedInstance().getContext() : parent.getContext();
    return new RegionCountrySynonym(context, "");
  }

  private RegionCountrySynonym(@Nullable ModelContext inContext, @NonNull String inUid) {
    super(inContext, inUid);
  }

  @SuppressWarnings ("SimplifiableIfStatement")
  public boolean hasSynonym(@Nullable String keyword) {

    // A null keyword returns false without querying.
    if (keyword == null) return false;

    DataObjectFilter filter = new DataObjectFilter();
    filter.keyword = keyword;
    // True when the map returned by queryMap has at least one entry.
    return queryMap(filter).size() > 0;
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
    String sql = "SELECT uid FROM region_country_synonym WHERE uid = ?";
    return db.queryString(sql, uid) != null;
  }

  @Override
  protected @NonNull DataObject createInstance(@Nullable ModelContext inContext, @NonNull String inUid) {
    return new RegionCountrySynonym(inContext, inUid);
  }

  @Override
  protected @NonNull SqliteResultSet queryResultSet(@Nullable DataObjectFilter filter, @Nullable DataObjectSort sort) {

    SqliteDB db = getContext() != null ? getContext().getRegionDB() : null;

    if (db == null) {
      return new SqliteResultSet();
    }

    List<Object> params = new ArrayList<>();
    // where stays empty without a keyword, so the query then returns every synonym uid.
    String where = "";
    String order = "";

    // Keywords.

    String keyword = filter == null ? null : filter.keyword;
    if (keyword != null) {
      where = TextUtils2.concatTwoStrings(where, " WHERE");
      where = TextUtils2.concatTwoStrings(where, " rcs.name_nocase = ?");
      // toLowerCase uses the default locale, so "Deutschland" is compared as "deutschland".
      params.add(keyword.toLowerCase());
    }

    // Compose sort.

    if (sort != null) {

      String d = sort.getDirection().getSqlValue();

      // Ordinal 0 is the default sort; the other listed sorts are not supported here.
      switch (sort.getName().ordinal()) {
        case 0:
          // Sorts by name length in the requested direction, with ties broken alphabetically.
          // Ascending, "uk" comes before "usa", which comes before "britain".
          order = TextUtils2.concatFourStrings(order, " ORDER BY LENGTH(rcs.name_nocase) ", d, ", rcs.name_nocase");
          break;
        case 1:
        case 2:
        case 3:
        case 5:
        case 6:
          Logger.e(TAG, sort.toString() + " is not supported");
          break;
      }
    }

    // Joins the base select, the optional where and the optional order, in that sequence.
    String sql = TextUtils2.concatThreeStrings("SELECT uid FROM region_country_synonym AS rcs", where, order);

    return db.rawQuery(sql, params);
  }

  /*
   *
   * TABLE GETTERS.
   *
   */

  @Override
  public @NonNull String getTableName() {
    return "region_country_synonym";
  }
}
