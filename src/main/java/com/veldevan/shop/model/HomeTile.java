/*
 * Represents a home-screen tile backed by one row of the region database's home_tile table,
 * exposed through ITile. Accessors call ensureHydrated first, and hydrate fills the fields from
 * the row selected by uid. queryResultSet turns a DataObjectFilter and sort into a query for tile
 * uids. getChildren asks findAll for tiles whose parent_uid is this tile's uid, then caches the
 * resulting tree. Several ITile accessors return columns other than their namesakes.
 */
package com.veldevan.shop.model;

import android.content.res.Resources;
import android.os.Looper;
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

public class HomeTile extends DataObject implements ITile {
    private static final String TAG = HomeTile.class.getSimpleName();
    private String productCategoryUid;
    private TileType tileType;

    private String subtitle;
    private String callToAction;
    private String route;
    private String videoUrl;
    private String genderUid;
    private String bodyText;
    private String productUid;
    private String title;
    private String imageName;

    public String getGenderUid() {
        this.ensureHydrated();
        return this.genderUid;
    }

    private HomeTile(@Nullable ModelContext context, @NonNull String uid) {
        super(context, uid);
    }

    /**
     * Null until getChildren first runs; after that it holds the cached child list, which can be
     * empty.
     */
    private ArrayList<ITile> childTiles = null;

    @NonNull
    public static HomeTile create(@Nullable DataObject bearer) {
        // Without a bearer the shared model context is used. Off the main thread this case only
        // logs an error and still creates the tile. The tile has an empty uid.
        if(bearer == null && Looper.getMainLooper().getThread() != Thread.currentThread()) {
            Logger.e(TAG, "Must provide context bearer when called off of main thread");
        }

        return new HomeTile((bearer == null) ? Model.getSharedInstance().getContext() : bearer.getContext(), "");
    }

    @Nullable
    @Override
    public String getCategoryId() {
        this.ensureHydrated();
        return this.productCategoryUid;
    }

    @Nullable
    public String getHeading() {
        this.ensureHydrated();
        return this.title;
    }

    @Nullable
    @Override
    public String getId() {
        this.ensureHydrated();
        return this.productUid;
    }

    @Nullable
    @Override
    public CharSequence getFooter() {
        this.ensureHydrated();
        return this.bodyText;
    }

    /**
     * Used in every SQL statement built here and returned by getTableName.
     */
    @NonNull
    protected static final String TableName = "home_tile";

    @Override
    @NotNull
    public DataObjectScope getScope() {
        return DataObjectScope.Region;
    }

    @Override
    @Nullable
    public String route() {
        this.ensureHydrated();
        return this.route;
    }

    @Nullable
    @Override
    public Product getProduct() {
        // Looks up the product whose uid is the hydrated productUid, using a Product built with
        // this tile as its argument.
        Product product = new Product(this);
        this.ensureHydrated();
        return DataObjectKt.findByUid(product, this.productUid);
    }

    @Override
    @Nullable
    public ProductCategory getCategory() {
        this.ensureHydrated();
        String categoryUid = this.productCategoryUid;
        // A tile with no category uid returns null without any lookup.
        return (categoryUid == null) ? null : DataObjectKt.findByUid(new ProductCategory(this), categoryUid);
    }

    @Override
    @NotNull
    public List<DataObjectSource> getSources() {
        // Static is the only source listed.
        return Collections.toList(new DataObjectSource[]{ DataObjectSource.Static });
    }

    @Nullable
    @Override
    public TileType getType2() {
        this.ensureHydrated();
        return this.tileType;
    }

    @Override
    @NotNull
    public List<ITile> filterChildren(@NotNull TagEvaluatorChain filter) {
        // Both filterChildren and matches throw, so callers must not route tile filtering through
        // HomeTile.
        throw new UnsupportedOperationException("Won't be called, implemented to satisfy ITile interface");
    }

    @Override
    @Nullable
    public String getLink() {
        return null;
    }

    @Override
    @Nullable
    public String getUrl() {
        // Returns the same route column as route().
        this.ensureHydrated();
        return this.route;
    }

    @NonNull
    @Override
    public List<String> getTags() {
        // A new empty list is returned on each call.
        return new ArrayList<>();
    }

    @Nullable
    @Override
    public String getAttribute(@NotNull String key) {
        return null;
    }

    @Override
    @NonNull
    public Size getSize() {
        // The width is the full display width minus 40 pixels, and the height is that width
        // divided by 1.8611112 and truncated. For example, a width of 1080 gives w = 1040 and h =
        // 558.
        int w = Resources.getSystem().getDisplayMetrics().widthPixels - (20 * 2);
        int h = (int) (w / 1.8611112f);
        return new Size(w, h);
    }

    @Override
    public boolean isVisible() {
        return true;
    }

    @Nullable
    @Override
    public String getAltText() {
        this.ensureHydrated();
        // Returns the subtitle column.
        return this.subtitle;
    }

    @Override
    public boolean matches(TagEvaluatorChain filter) {
        throw new UnsupportedOperationException("Won't be called, implemented to satisfy ITile interface");
    }

    @Nullable
    @Override
    public String getImageUrl() {
        ImageService service = ImageService.getInstance();
        this.ensureHydrated();
        // Passes the same arguments as getBackgroundImageUrl, so both return the same URL for the
        // image name.
        return service.buildImageUrl(imageName, getSize(), true, 80);
    }

    @Nullable
    @Override
    public String getBadge() {
        this.ensureHydrated();
        // Returns the video_url column.
        return this.videoUrl;
    }

    @Nullable
    @Override
    public String getDescription() {
        this.ensureHydrated();
        // Returns the call_to_action column.
        return this.callToAction;
    }

    @Override
    @Nullable
    public String getTitle() {
        return null;
    }

    @Nullable
    @Override
    public String getSubtitle() {
        this.ensureHydrated();
        // Returns the image name, read from background_image_url.
        return this.imageName;
    }

    @Nullable
    public String getBackgroundImageUrl() {
        this.ensureHydrated();
        String imageName = this.imageName;
        return ImageService.getInstance().buildImageUrl(imageName, getSize(), true, 80);
    }

    @Nullable
    @Override
    public CharSequence body() {
        this.ensureHydrated();
        return this.bodyText;
    }

    @Override
    protected boolean exists(@NotNull SqliteDB db, @NotNull String uid) {
        // True when a row with that uid is found.
        return db.queryString("SELECT uid FROM " + TableName + " WHERE uid = ?", uid) != null;
    }

    @Override
    protected boolean hydrate() {
        // Returns false only when there is no region DB. When no row matches the uid it still
        // returns true and leaves the fields unchanged.
        ModelContext modelContext = this.getContext();
        SqliteDB regionDB = modelContext != null ? modelContext.getRegionDB() : null;
        if (regionDB != null) {
            // Optional columns missing from the table are selected as literal NULL, so the query
            // still runs and the column indexes 10 to 12 stay fixed.
            String sqlParentUid = ((regionDB.hasColumn("parent_uid", TableName)) ? "parent_uid" : "NULL");
            String sqlBody = ((regionDB.hasColumn("body", TableName)) ? "body" : "NULL");
            String sqlProductUid = ((regionDB.hasColumn("product_uid", TableName)) ? "product_uid" : "NULL");

            // The column order here must match the indexes read from rs below.
            String sql = "SELECT title, background_image_url, " +
                    "product_category_uid, " +
                    "tile_style, " +
                    "subtitle, " +
                    "call_to_action, " +
                    "route, " +
                    "video_url, " +
                    "gender_uid, " +
                    "column, " +
                    sqlParentUid + ", " +
                    sqlBody + ", " +
                    sqlProductUid + " FROM " + TableName + " WHERE uid = ?";

            SqliteResultSet rs = regionDB.rawQuery(sql, this.getUid());
            if (rs.next()) {
                String title = rs.getString(0);
                String imageName = rs.getString(1);

                this.title = title;
                this.imageName = imageName;

                this.productCategoryUid = rs.getString(2);
                String tileStyleString = rs.getString(3);
                // A style that cannot be parsed, or one that is listed as unimplemented, only logs
                // a warning. Hydration continues, and tileType can be null.
                this.tileType = TileType.Companion.parse(tileStyleString);
                if(this.tileType != null) {
                    if(TileType.Companion.getUnimplemented().contains(this.tileType)) {
                        Logger.w(TAG,"unimplemented home tile style detected: " + tileStyleString + " tile_style");
                    }
                } else {
                    Logger.w(TAG,"could not create create home tile style from " + tileStyleString + " tile_style");
                }

                this.subtitle = rs.getString(4);
                this.callToAction = rs.getString(5);
                this.route = rs.getString(6);
                this.videoUrl = rs.getString(7);

                this.genderUid = rs.getString(8);
                int column = rs.getInt(9);
                String parentUid = rs.getString(10);
                this.bodyText = rs.getString(11);
                this.productUid = rs.getString(12);
            }
            rs.close();
            return true;
        }
        return false;
    }

    @Override
    @NonNull
    protected DataObject createInstance(@Nullable ModelContext context, @NonNull String uid) {
        return new HomeTile(context, uid);
    }

    @Override
    @NonNull
    public String getTableName() {
        return TableName;
    }

    @Override
    @NonNull
    protected SqliteResultSet queryResultSet(@Nullable DataObjectFilter filter, @Nullable DataObjectSort sort) {
        ModelContext modelContext = this.getContext();
        SqliteDB regionDB = modelContext != null ? modelContext.getRegionDB() : null;
        // Without a region DB an empty result set is returned, so listings come back empty.
        if (regionDB == null) {
            return new SqliteResultSet();
        }
        ArrayList<Object> args = new ArrayList<>();
        String where = "";
        String join = "";
        String order = "";

        if (filter != null) {
            boolean usingTileExperience = false;

            // the experience join is used only when its table exists and has rows for this experience and group
            if (filter.experienceUid != null && filter.groupUid != null && regionDB.tableExists("home_tile_experience")) {
                String exp = filter.experienceUid;
                String group = filter.groupUid;
                ModelContext context = getContext();
                SqliteDB db = (context != null) ? context.getRegionDB() : null;
                // The experience join is chosen only if a count query finds at least one row for
                // that experience and group. Otherwise the group falls back to a gender filter.
                usingTileExperience = (db != null && db.queryInt("SELECT count(*) FROM home_tile_experience AS hte WHERE hte.experience_uid = ? AND hte.group_uid = ?", exp, group) > 0);
            }

            if (usingTileExperience) {
                // The join's arguments go into args before any WHERE arguments because the join's
                // placeholders come first in the SQL text. args must follow placeholder order.
                join = join + " INNER JOIN home_tile_experience AS hte ON hte.home_tile_uid = ht.uid AND hte.experience_uid = ? AND hte.group_uid = ?";
                args.add(filter.experienceUid);
                args.add(filter.groupUid);
            } else if (filter.groupUid != null) {
                where = where + " WHERE";
                where = where + " ht.gender_uid = ?";
                // Gender uids are compared in lower case, so group "Female" matches the value
                // "female".
                args.add(filter.groupUid.toLowerCase());
            }

            if (filter.productCategoryUid != null) {
                // Each clause adds " WHERE" when where is still empty and " AND" otherwise.
                String result = where + (where.length() > 0 ? " AND" : " WHERE");
                where = result + " ht.product_category_uid = ?";
                args.add(filter.productCategoryUid);
            }

            // This clause is always added. It drops routes starting with /interactive_story, and
            // the IS NULL test is needed because NOT LIKE on a NULL route yields NULL, which would
            // drop the row too.
            String result = where + (where.length() > 0 ? " AND" : " WHERE");
            where = result + " (ht.route NOT LIKE ? OR ht.route IS NULL)";
            args.add("/interactive_story%");

            List<TileType> tileTypes = filter.tileTypes;
            if(tileTypes != null && !tileTypes.isEmpty()) {
                // Tile types are ORed inside one parenthesized group. For example, two types give
                // "(ht.tile_style = ? OR ht.tile_style = ?) ", with their values appended to args
                // in list order.
                result = where + (where.length() > 0 ? " AND (" : " WHERE (");
                ArrayList<String> terms = new ArrayList<>();
                ArrayList<String> newargs = new ArrayList<>();
                for(TileType tileType : tileTypes) {
                    String term = "ht.tile_style = ?";
                    terms.add(term);
                    newargs.add(tileType.getValue()); }
                result = result + StringUtil.join(terms, " OR ");
                where = result + ") ";
                args.addAll(newargs); }

            // Parent filters apply only when the column exists. topLevelOnly true adds "parent_uid
            // IS NULL"; false or null adds nothing.
            if (regionDB.hasColumn("parent_uid", TableName)) {
                if (filter.parentUid != null) {
                    result = where + (where.length() > 0 ? " AND" : " WHERE");
                    where = result + " ht.parent_uid = ?";
                    args.add(filter.parentUid);
                }

                if (filter.topLevelOnly != null) {
                    if (filter.topLevelOnly) {
                        result = where + (where.length() > 0 ? " AND" : " WHERE");
                        where = result + " ht.parent_uid IS NULL";
                    }
                }
            }
        }

        if (sort != null) {
            // Only Order sorts, by display_order from the experience table when the join is used
            // and from home_tile otherwise. Every other listed name logs an error and leaves the
            // result unsorted.
            switch (sort.getName()) {
                case Closest:
                case Featured:
                case First:
                case Created:
                case Attribute:
                {
                    Logger.e((Object)this, sort + " is not supported");
                    break;
                }
                case Order: {
                    order = join.length() > 0 ? " ORDER BY hte.display_order" : " ORDER BY ht.display_order";
                }
            }
        }

        // For example, groupUid "Female" and productCategoryUid "c1" with no experience match give
        // " WHERE ht.gender_uid = ? AND ht.product_category_uid = ? AND (ht.route NOT LIKE ? OR
        // ht.route IS NULL)" with args "female", "c1", "/interactive_story%".
        return regionDB.rawQuery("SELECT ht.uid FROM home_tile AS ht" + join + where + order, args);
    }

    @Override
    @NonNull
    public ArrayList<ITile> getChildren() {
        // Children are computed once per instance; later calls return the same list object.
        if(childTiles != null) {
            return childTiles;
        }

        ensureHydrated();

        ModelContext modelContext = this.getContext();
        SqliteDB regionDB = modelContext != null ? modelContext.getRegionDB() : null;
        // When the region DB lacks a parent_uid column, an empty list is cached so the tile is
        // treated as a leaf.
        if (regionDB != null && !regionDB.hasColumn("parent_uid", TableName)) {
            childTiles = new ArrayList<>();
            return childTiles;
        }

        DataObjectFilter filter = new DataObjectFilter();
        filter.parentUid = this.getUid();
        childTiles = new ArrayList<>(findAll(filter));
        // Calling getChildren on each child loads and caches the whole subtree up front, one level
        // at a time.
        for(ITile tile : childTiles) {
            tile.getChildren();
        }

        return childTiles;
    }
}
