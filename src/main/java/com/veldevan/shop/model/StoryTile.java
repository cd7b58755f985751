/*
 * Lazily models one row of the region database's story_tile table, identified by uid.
 * queryResultSet turns a DataObjectFilter and a sort into a SELECT of matching uids. hydrate reads
 * the row's columns into fields, and the getters that return those fields call ensureHydrated
 * first. getChildren loads the tiles whose parent_uid is this uid, then their children, and caches
 * the list. The parent_uid and call_to_action columns are optional, so they are checked with
 * hasColumn before use.
 */
package com.veldevan.shop.model;

import android.content.res.Resources;
import android.util.Size;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.veldevan.kernel.Logger;
import com.veldevan.kernel.SqliteDB;
import com.veldevan.kernel.SqliteResultSet;
import com.veldevan.kernel.StringUtil;
import com.veldevan.shop.service.ImageService;
import com.okta.commons.lang.Collections;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/*
 * A tile read from the story_tile table of the region database.
 */
public class StoryTile extends DataObject implements ITile {

  private static final String TAG = StoryTile.class.getSimpleName();

  private String title;
  private String subtitle;
  private String imageUrl;
  private String productUid;
  private String body;
  private TileType tileType;
  private String route;
  private String videoUrl;
  private String callToAction;

  /**
   * Stays null until getChildren first runs; after that the cached list is returned without a new
   * query.
   */
  private ArrayList<ITile> children = null;

  private StoryTile(@Nullable ModelContext context, @NonNull String uid) {
    super(context, uid);
  }

  @NonNull
  @Override
  protected DataObject createInstance(@Nullable ModelContext context, @NonNull String uid) {
    return new StoryTile(context, uid);
  }

  @NonNull
  @Override
  public String getTableName() {
    return "story_tile";
  }

  @NonNull
  @Override
  protected SqliteResultSet queryResultSet(
      @Nullable DataObjectFilter filter, @Nullable DataObjectSort sort)
  {
    ModelContext context = getContext();
    SqliteDB region = context == null ? null : context.getRegionDB();

    // With no context, no region database or no story_tile table, an empty result set is returned.
    if (region == null || !region.tableExists("story_tile")) {
      return new SqliteResultSet();
    }

    List<String> args = new ArrayList<>();
    String tilesWhere = "";
    String sql = "";

    // zipCodeSuffix filters on st.story_uid, and because it is the first possible clause it opens
    // the WHERE.
    if (filter != null) {
      if (filter.zipCodeSuffix != null) {
        tilesWhere += " WHERE";
        tilesWhere += " st.story_uid = ?";
        args.add(filter.zipCodeSuffix);
      }

      // Tile types become one OR group, joined to any earlier clause with AND. Two types give "
      // WHERE (st.tile_style = ? OR st.tile_style = ?) ", and both raw values are added to args in
      // placeholder order.
      if (filter.tileTypes != null && !filter.tileTypes.isEmpty()) {
        StringBuilder builder = new StringBuilder();
        builder.append(tilesWhere);
        builder.append(tilesWhere.length() > 0 ? " AND (" : " WHERE (");
        sql = builder.toString();
        List<String> clauses = new ArrayList<>();

        for (TileType tileType : filter.tileTypes) {
          clauses.add("st.tile_style = ?");
          args.add(tileType.getRawValue());
        }

        builder = new StringBuilder();
        builder.append(sql);
        builder.append(StringUtil.join(clauses, " OR "));
        tilesWhere = builder.toString() + ") ";
      }
    }

    // zoneName and isCustomizable apply only when the table has a parent_uid column; for databases
    // without it they are ignored.
    if (filter != null && region.hasColumn("parent_uid", "story_tile")) {
      if (filter.zoneName != null) {
        StringBuilder builder = new StringBuilder();
        builder.append(tilesWhere);
        builder.append(tilesWhere.length() > 0 ? " AND" : " WHERE");
        tilesWhere = builder.toString() + " st.parent_uid = ?";
        args.add(filter.zoneName);
      }

      // A null isCustomizable counts as false.
      boolean isCustomizable =
          filter.isCustomizable != null && (boolean) filter.isCustomizable;

      // Keeps top-level tiles only: those with no parent_uid, or whose parent_uid matches no uid
      // in the table.
      if (isCustomizable) {
        StringBuilder builder = new StringBuilder();
        builder.append(tilesWhere);
        builder.append(tilesWhere.length() > 0 ? " AND" : " WHERE");
        tilesWhere = builder.toString()
            + " (st.parent_uid IS NULL OR (SELECT COUNT(*) FROM "
            + "story_tile"
            + " AS st2 WHERE st2.uid = st.parent_uid) = 0)";
      }
    }

    String tilesSort = "";

    // Only DisplayOrder adds ordering. The other listed sort names log an error and leave the
    // query unsorted.
    if (sort != null) {
      switch (sort.getName()) {

        case Relevance:
        case PriceAscending:
        case PriceDescending:
        case NameAscending:
        case NameDescending:
          Logger.e(TAG, DataObjectSort.SortName.Name + " is not supported");
          break;

        case DisplayOrder:
          tilesSort = " ORDER BY st.display_order";
          break;
      }
    }

    // Each clause appends its argument as it is added, so args matches the placeholders from left
    // to right.
    return region.rawQuery(
        "SELECT st.uid FROM story_tile AS st" + tilesWhere + tilesSort,
        args
      );
  }

  @Override
  protected boolean exists(@NonNull SqliteDB sqliteDB, @NonNull String uid) {
    // A null result means no row has this uid.
    String result = sqliteDB.queryString("SELECT uid FROM story_tile WHERE uid = ?", uid);
    return result != null;
  }

  @Override
  protected boolean hydrate() {
    ModelContext context = getContext();
    SqliteDB region = context == null ? null : context.getRegionDB();

    // Returns false only when the database or table is missing; if no row matches the uid, it
    // still returns true with the fields left unset.
    if (region == null || !region.tableExists("story_tile")) {
      return false;
    }

    // Missing optional columns are selected as NULL, so indexes 0 to 10 stay the same for every
    // database.
    String sql =
        "SELECT title, image_url, product_uid, tile_style, "
            + "subtitle, body, route, video_url, story_uid, "
            + (region.hasColumn("parent_uid", "story_tile") ? "parent_uid" : "NULL")
            + ", "
            + (region.hasColumn("call_to_action", "story_tile") ? "call_to_action" : "NULL")
            + " FROM ";

    sql = sql + "story_tile"
        + " WHERE uid = ?";

    SqliteResultSet resultSet = region.rawQuery(sql, getUid());

    if (resultSet.next()) {
      title = resultSet.getString(0);
      imageUrl = resultSet.getString(1);
      productUid = resultSet.getString(2);
      String tileStyle = resultSet.getString(3);
      // A null tile_style becomes an empty string before lookup, and tileType stays null when no
      // TileType matches.
      if (tileStyle == null) {
        tileStyle = "";
      }
      tileType = TileType.Companion.fromRawValue(tileStyle);

      if (tileType != null) {
        if (TileType.unimplementedTypes().contains(tileType)) {
          Logger.w(TAG, "unimplemented story tile style detected: " + tileStyle + " " + "tile_style");
        }
      } else {
        Logger.e(TAG, "could not create create story tile style from " + tileStyle + " tile_style");
      }

      if (tileType == null) {
        Logger.e(TAG, "could not create story tile style from " + tileStyle + " tile_style");
      }

      subtitle = resultSet.getString(4);
      body = resultSet.getString(5);
      route = resultSet.getString(6);
      videoUrl = resultSet.getString(7);

      // story_uid and parent_uid are read but not used
      resultSet.getString(8);

      resultSet.getString(9);

      // Index 10 holds call_to_action, or NULL when the column is absent.
      callToAction = resultSet.getString(10);
    }

    resultSet.close();
    return true;
  }

  @Override
  public List getChildren() {
    // Children are found through the zoneName filter, which matches parent_uid against this uid.
    // Calling getChildren on each child loads and caches the whole subtree before this list is
    // returned.
    if (children == null) {
      ensureHydrated();
      DataObjectFilter filter = new DataObjectFilter();
      filter.zoneName = getUid();
      children = new ArrayList<ITile>(findAll(filter));

      for (ITile child : children) {
        // Load the children of each child tile as well.
        child.getChildren();
      }
    }

    return children;
  }

  @Override
  public List<ITile> filterChildren(@NotNull TagEvaluatorChain chain) {
    throw new UnsupportedOperationException(
        "Won't be called, implemented to satisfy ITile interface"
    );
  }

  @NonNull
  @Override
  public Size getSize() {
    // The width is the device screen width, and the height is that width divided by the constant
    // and truncated; a width of 1080 gives a height of 734.
    int width = Resources.getSystem().getDisplayMetrics().widthPixels;
    int height = (int) (width / 1.4705882f);

    return new Size(width, height);
  }


  @Override
  public boolean isVisible() {
    return true;
  }

  @Nullable
  @Override
  public String getTitle() {
    return null;
  }

  @Nullable
  @Override
  public String getSubtitle() {
    ensureHydrated();
    return this.subtitle;
  }

  @Nullable
  @Override
  public CharSequence body() {
    ensureHydrated();
    return this.body;
  }

  @Nullable
  @Override
  public CharSequence getFooter() {
    // Returns the same body text as body().
    ensureHydrated();
    return this.body;
  }

  @Nullable
  @Override
  public ProductCategory getCategory() {
    return null;
  }

  @Nullable
  @Override
  public String getCategoryId() {
    // Returns the title column.
    ensureHydrated();
    return this.title;
  }

  @Nullable
  @Override
  public String getImageUrl() {
      // Passes the stored image URL, this tile's screen-based size, true and 80 to
      // ImageService.buildImageUrl.
      ImageService imageService = ImageService.getInstance();
      ensureHydrated();
      return imageService.buildImageUrl(this.imageUrl, getSize(), true, 80);
  }

  @Nullable
  @Override
  public String getAltText() {
    // The alt text is the subtitle.
    ensureHydrated();
    return this.subtitle;
  }

  @Nullable
  @Override
  public String getLink() {
    return null;
  }

  @Nullable
  @Override
  public Product getProduct() {
    // A Product built from this tile is used to look up the stored product_uid through
    // DataObjectKt.findByUid.
    Product product = new Product(this);
    ensureHydrated();
    return DataObjectKt.findByUid(product, this.productUid);
  }

  @Nullable
  @Override
  public String getId() {
    // Returns the product uid from the row, not this tile's own uid.
    ensureHydrated();
    return this.productUid;
  }

  @NonNull
  @Override
  public DataObjectScope getScope() {
    return DataObjectScope.Region;
  }

  @NonNull
  @Override
  public List<String> getTags() {
    return new ArrayList<>();
  }

  @Nullable
  @Override
  public String getAttribute(@NotNull String uid) {
    return null;
  }

  @NonNull
  @Override
  public List<DataObjectSource> getSources() {
    // The only source reported is Static.
    return Collections.toList(new DataObjectSource[] {DataObjectSource.Static});
  }

  @Nullable
  @Override
  public String route() {
    ensureHydrated();
    return route;
  }

  @Nullable
  @Override
  public String getUrl() {
    // Returns the same route value as route().
    ensureHydrated();
    return route;
  }

  @Nullable
  @Override
  public String getDescription() {
    // The description comes from call_to_action, which is null when that column is absent.
    ensureHydrated();
    return callToAction;
  }

  @Nullable
  @Override
  public String getBadge() {
    // The badge returns the video_url column.
    ensureHydrated();
    return videoUrl;
  }

  @Nullable
  @Override
  public TileType getType2() {
    ensureHydrated();
    return tileType;
  }

  @Override
  public boolean matches(TagEvaluatorChain tagEvaluatorChain) {
    throw new UnsupportedOperationException(
        "Won't be called, implemented to satisfy ITile interface"
    );
  }
}
