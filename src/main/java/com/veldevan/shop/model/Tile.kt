/*
 * Models one tile row from the SQLite table "tile" as a DataObject. Its field values load lazily
 * through ensureHydrated and hydrate, and are written back by saveOrDelete. Key-value properties
 * come from TileProperty rows and are cached in a map after the first read. Lookups by property
 * key and by tile type fall back to alias tables when the direct match fails. queryResultSet
 * builds SQL that unions a relationship-based tile query with an experience-based one, and it
 * returns the first source that yields rows. Three caches persist until their data is reloaded or
 * edited: the property map, the resolved type, and the plain-text body.
 */
package com.veldevan.shop.model

import com.veldevan.kernel.Logger
import com.veldevan.kernel.SqliteDB
import com.veldevan.kernel.SqliteResultSet
import com.veldevan.kernel.StringUtil
import com.veldevan.shop.util.CallingContext
import android.util.Size
import java.util.Optional

/**
 * Most getters call ensureHydrated first, so a freshly constructed Tile may read the database the
 * first time any of its field-backed values is accessed.
 */
class Tile : DataObject, ITile {
    private var route: String? = null
    /**
     * Nullable so that updateFields can tell "no margin given" apart from zero; ensureSchema gives
     * the column a default of 0.
     */
    private var bottomMargin: Int? = null
    /**
     * Cache filled by loadProperties and keyed by property key; it is null until the first
     * property read.
     */
    private var propertyMap: HashMap<String, TileProperty>? = null
    private var icon: String? = null
    private var iconAccessibilityText: String? = null
    /**
     * Set by tileType(); only a non-null value short-circuits later calls.
     */
    private var cachedTileType: TileType? = null
    private var tileType: String? = null
    private var variant: String? = null
    private var version: String? = null
    private var _title: String? = null
    private var _subtitle: String? = null
    private var body: String? = null
    /**
     * Plain-text rendering of body, built on demand by footer; hydrate and updateFields reset it
     * to null whenever body may have changed.
     */
    private var plainBody: CharSequence? = null
    private var callToAction: String? = null
    private var accessibilityIdentifier: String? = null
    private var parentUid: String? = null
    private var backgroundImageUrl: String? = null
    private var backgroundImageAccessibilityText: String? = null
    private var foregroundImageUrl: String? = null
    private var videoUrl: String? = null
    private var videoAccessibilityText: String? = null
    private var showSeparator: Boolean = false

    /**
     * Kotlin's lazy runs this block once per instance, on first read of id, so it keeps the
     * ProductId value loaded at that moment.
     */
    private val _productUid: String? by lazy {
        loadProperties()[TileProperty.Key.ProductId.rawValue]?.getValue()
    }

    /**
     * Builds a tile bound to a model context, uid and source, as create() and getOrCreate need.
     */
    constructor(modelContext: ModelContext?, uid: String, source: DataObjectSource?) : super(modelContext, uid, source)
    /**
     * Builds an unbound tile, or one that borrows the context of contextBearer; such instances are
     * used as query prototypes.
     */
    constructor(contextBearer: DataObject? = null) : super(contextBearer)

    companion object {
        // Builds the key for a parent-child pair, for example ("p1", "c7") gives "p1:::c7".
        fun makeRelationKey(parentTileUid: String, childTileUid: String): String {
            return "$parentTileUid:::$childTileUid"
        }
    }

    /**
     * Looks up or creates a tile under the composite parent-child key, so one child tile placed
     * under two parents is stored under two different keys.
     */
    fun buildChildTile(parentTileUid: String, childTileUid: String, source: DataObjectSource?): Tile {
        val key = makeRelationKey(parentTileUid, childTileUid)
        return getOrCreate(key, source)
    }

    /**
     * Returns the cached map when present; otherwise it loads all TileProperty rows whose
     * externalId is this uid within this tile's source.
     */
    private fun loadProperties(): HashMap<String, TileProperty> {
        val propertyMap = propertyMap
        if (propertyMap != null) {
            return propertyMap
        }
        val filter = DataObjectFilter()
        filter.externalId = uid
        filter.source = source
        val properties = TileProperty(this).findAll<TileProperty>(filter)
        val map = HashMap<String, TileProperty>()
        for (property in properties) {
            // Properties with a null key are dropped; when two rows share a key, the later one in
            // the result replaces the earlier.
            property.getKey()?.let {
                map[it] = property
            }
        }
        // Nothing shown here ever clears the cache, so properties saved after the first load are
        // not seen through this instance.
        this.propertyMap = map
        return map
    }

    /**
     * Returns a SQL string and its bound arguments, selecting uid, relationship display order and
     * relationship uid; a null SQL string tells callers to skip this part. Joins are appended to q
     * and conditions to p, and each condition opens with WHERE if it is first and AND otherwise.
     * Joins carry no placeholders, so args stay in the same order as the placeholders in q + p.
     */
    private fun buildRelationshipQuery(db: SqliteDB, df: DataObjectFilter?): Pair<String?, List<Any?>> {
        val routePathKey = TileProperty.Key.ScreenRoutePath

        // The tile_relationship table may be missing from older databases.
        if (!db.tableExists("tile_relationship")) {
            return Pair(null, ArrayList())
        }

        // A jobId filter turns this query off entirely; queryResultSet instead matches jobId
        // against te.group_uid in the experience query.
        if (df?.jobId != null) {
            return Pair(null, ArrayList())
        }

        var q = "SELECT DISTINCT t.uid, tr.display_order, tr.uid FROM tile AS t"
        var p = ""
        val args = ArrayList<Any?>()

        df?.externalId?.let {
            p += (if (p.isNotEmpty()) " AND" else " WHERE") + " t.uid = ?"
            args.add(it)
        }

        when {
            // With query set, the join runs from parent to t and the condition fixes the child, so
            // the rows are the parents of that child uid; otherwise the rows are children,
            // optionally limited to one parent.
            df?.query != null -> {
                q += " LEFT JOIN tile_relationship AS tr ON tr.parent_tile_uid = t.uid"
                p += (if (p.isNotEmpty()) " AND" else " WHERE") + " tr.child_tile_uid = ?"
                args.add(df.query)
            }
            else -> {
                q += " LEFT JOIN tile_relationship AS tr ON tr.child_tile_uid = t.uid"
                df?.parentUid?.let {
                    p += (if (p.isNotEmpty()) " AND" else " WHERE") + " tr.parent_tile_uid = ?"
                    args.add(it)
                }
            }
        }

        df?.description?.let {
            p += (if (p.isNotEmpty()) " AND" else " WHERE") + " tr.experience_uid = ?"
            args.add(it)
        }
        // Each property-based filter joins its own alias of tile_property, so several of them can
        // apply at once and each needs its own key/value pair on the same tile.
        df?.status?.let {
            q += " LEFT JOIN tile_property AS tp_cti ON tp_cti.tile_uid = t.uid"
            p += (
                if (p.isNotEmpty()) {
                    " AND"
                } else {
                    " WHERE"
                }
                )
            p += " tp_cti.key = ? and tp_cti.value = ?"
            args.add(TileProperty.Key.ContentTypeId.rawValue)
            args.add(it)
        }
        df?.handle?.let {
            q += " LEFT JOIN tile_property AS tp_gu ON tp_gu.tile_uid = t.uid"
            p += (
                if (p.isNotEmpty()) {
                    " AND"
                } else {
                    " WHERE"
                }
                )
            p += " tp_gu.key = ? and tp_gu.value = ?"
            args.add(TileProperty.Key.GenderUid.rawValue)
            args.add(it)
        }

        df?.firstNameContains?.let {
            q += " LEFT JOIN tile_property AS tp_pcu ON tp_pcu.tile_uid = t.uid"
            p += (
                if (p.isNotEmpty()) {
                    " AND"
                } else {
                    " WHERE"
                }
                )
            p += " tp_pcu.key = ? and tp_pcu.value = ?"
            args.add(TileProperty.Key.ProductCategoryId.rawValue)
            args.add(it)
        }

        df?.nodeId?.let {
            q += " LEFT JOIN tile_property AS tp_s ON tp_s.tile_uid = t.uid"
            p += (
                if (p.isNotEmpty()) {
                    " AND"
                } else {
                    " WHERE"
                }
                )
            p += " tp_s.key = ? and tp_s.value = ?"
            args.add(TileProperty.Key.Slug.rawValue)
            args.add(it)
        }

        // The route path may come from the tile_page column or from the ScreenRoutePath property.
        // When tile_page exists it is an inner JOIN, so only tiles that have a page row can match.
        df?.endpoint?.let {
            q += " LEFT JOIN tile_property AS tp_srp ON tp_srp.tile_uid = t.uid"

            p += (
                if (p.isNotEmpty()) {
                    " AND"
                } else {
                    " WHERE"
                }
                )

            if (db.tableExists("tile_page")) {
                q += " JOIN tile_page AS tpage ON tpage.uid = t.uid"
                // Adds three arguments to fill the three placeholders: the path, the property key,
                // then the path again.
                p += " (tpage.screen_route_path = ? OR (tp_srp.key = ? AND tp_srp.value = ?))"
                args.add(it)
                args.add(routePathKey.rawValue)
                args.add(it)
            } else {
                p += " (tp_srp.key = ? AND tp_srp.value = ?)"
                args.add(routePathKey.rawValue)
                args.add(it)
            }
        }

        // A tileTypes list takes precedence over vendorId. An empty tileTypes list gives an empty
        // id list, so no type condition is added and vendorId is not consulted.
        val tilePrototypes = df?.tileTypes?.map { it.value }
        val tilePrototypeIds = tilePrototypes ?: df?.vendorId?.let { listOf(it) }

        if (tilePrototypeIds?.isNotEmpty() == true) {
            p += (
                if (p.isNotEmpty()) {
                    " AND"
                } else {
                    " WHERE"
                }
                )
            p += " ("
            val protoQueries = ArrayList<String>()
            for (tilePrototypeId in tilePrototypeIds) {
                // Expands each type id into its known type/variant pairs. When it has none, the id
                // is tried with a null variant.
                val tileTypeVariantPairs = TileType.tileTypeVariantPairs(tilePrototypeId).toMutableList()

                if (tileTypeVariantPairs.isEmpty()) {
                    tileTypeVariantPairs.add(TileType.TileTypeVariantPair(tilePrototypeId, null))
                }

                // With a variant column, each pair becomes its own clause. For id "hero" with
                // pairs (hero, big) and (hero, null), the result is "((t.tile_type = ? AND
                // t.variant = ?) OR (t.tile_type = ? AND t.variant IS NULL))" with args hero, big,
                // hero.
                if (db.hasColumn("variant", "tile") && tileTypeVariantPairs.isNotEmpty()) {
                    for (pair in tileTypeVariantPairs) {
                        val variant = pair.variant
                        if (variant != null) {
                            protoQueries.add("(t.tile_type = ? AND t.variant = ?)")
                            args.add(pair.tilePrototypeId)
                            args.add(variant)
                        } else {
                            protoQueries.add("(t.tile_type = ? AND t.variant IS NULL)")
                            args.add(pair.tilePrototypeId)
                        }
                    }
                } else {
                    // Without a variant column only the type can be compared, so the id itself is
                    // bound once.
                    protoQueries.add("(t.tile_type = ?)")
                    args.add(tilePrototypeId)
                }
            }
            // All clauses are ORed inside one pair of parentheses, so together they act as a
            // single AND term next to the other conditions.
            p += protoQueries.joinToString(" OR ")
            p += ')'
        }
        val yieldCode = df?.yieldCode
        // The yieldCode value is compared with t.variant, on top of any variant limit from the
        // type clauses.
        if (yieldCode != null) {
            p += (if (p.isNotEmpty()) " AND" else " WHERE") + " t.variant = ?"
            args.add(yieldCode)
        }
        df?.userName?.let {
            // The userName value is matched against tile_tag.tag, with the table named through the
            // main schema.
            q += " LEFT JOIN main.tile_tag AS tt ON tt.tile_uid = t.uid"
            p += (if (p.isEmpty()) " WHERE" else " AND") + " tt.tag = ?"
            args.add(it)
        }
        val query = q + p
        return Pair(query, args)
    }

    /**
     * Builds a recursive CTE that starts at the tile_page row whose column named by key equals
     * value (level 0) and walks tile_relationship down to descendants. The column name is placed
     * into the SQL text rather than bound, so only fixed names belong here; the two wrappers below
     * pass "slug" and "uid".
     */
    private fun buildTreeQuery(key: String, value: String): Pair<String, List<Any?>> {
        // Bound in placeholder order: the root value, then "." as the path separator. Root A with
        // child B and grandchild C gives tile_tree_path "A.B.C".
        var vals = listOf(value, ".")

        // Each output row holds the tile columns, parent uid, path, tags as a JSON array,
        // properties as a JSON object, level and display order. Rows are grouped by uid and path,
        // so a tile reached along two paths appears twice. Deepest levels come first.
        var q = """
            with tile_tree(uid, parent_uid, tile_tree_path, level, display_order) AS (
                select
                    t.uid,
                    null as parent_uid,
                    t.uid as tile_tree_path,
                    0,
                    0
                from
                    tile_page tp
                    join tile t on t.uid = tp.uid
                where
                    tp.$key = ?
                union all
                select
                    t.uid,
                    tt.uid,
                    case when tt.tile_tree_path is null then t.uid else tt.tile_tree_path || ? || t.uid end as tile_tree_path,
                    tt.level + 1 as level,
                    tr.display_order
                from
                    tile t
                    join tile_relationship tr on tr.child_tile_uid = t.uid
                    join tile_tree tt on tr.parent_tile_uid = tt.uid
                order by
                    level DESC,
                    tr.display_order
            )
            select
                t.uid,
                t.tile_type,
                t.variant,
                t.title,
                t.subtitle,
                t.body,
                t.call_to_action,
                t.invoked_route,
                t.background_image_url,
                t.background_image_accessibility_text,
                t.video_url,
                t.video_accessibility_text,
                t.icon,
                t.show_separator,
                t.accessibility_identifier,
                t.analytics_parameters,
                t.created_at,
                t.updated_at,
                tt.parent_uid,
                tt.tile_tree_path,
                case when ttag.tag is null then json_array() else json_group_array(distinct ttag.tag) end,
                case when tp.key is null then json_object() else json_group_object(tp.key, tp.value) end,
                tt.level,
                tt.display_order
            from
                tile_tree tt
                join tile t on tt.uid = t.uid
                left join tile_tag ttag on ttag.tile_uid = tt.uid
                left join tile_property tp on tp.tile_uid = tt.uid
            group by
                t.uid,
                tt.tile_tree_path
            order by
                level desc,
                tt.display_order
        """

        return Pair(q, vals)
    }

    /**
     * Tree rooted at the tile page with this slug.
     */
    fun buildSlugQuery(slug: String): Pair<String, List<Any?>> {
        return buildTreeQuery("slug", slug)
    }

    /**
     * Tree rooted at the tile page with this uid.
     */
    fun buildUidQuery(uid: String): Pair<String, List<Any?>> {
        return buildTreeQuery("uid", uid)
    }

    /**
     * Tries sources in the order of sources (Local, then Static) and skips any that differ from
     * filter.source. For each source it unions the relationship query with the experience query
     * and returns the first result that has rows. If every tried source is empty, the result set
     * is empty.
     */
    override fun queryResultSet(
        filter: DataObjectFilter?,
        sort: DataObjectSort?
    ): SqliteResultSet {
        for (source in sources) {
            if (filter?.source != null && filter.source != source) {
                continue
            }

            // A missing database ends the whole search at once with an empty result; later sources
            // are not tried.
            val db = context?.getDatabase(source, DataObjectScope.Region) ?: return SqliteResultSet()

            //__________________________________________________________________________________________________
            // Build the tile relationship query. All queries are eventually UNION'd together and run.
            //__________________________________________________________________________________________________

            val queries = ArrayList<String>()
            val queryParameters = ArrayList<Any?>()

            // _____ BUILD RELATIONSHIP TILE QUERY
            var rr = buildRelationshipQuery(db, filter)

            // Skipped when the tile_relationship table is missing or a jobId filter is set.
            rr.first?.let {
                queries.add(it)
                queryParameters.addAll(rr.second)
            }

            // Sort clause, appended after the UNION of all queries.
            var order = ""

            // _____ BUILD EXPERIENCE TILE QUERY
            rr = if (filter?.nodeId == null && filter?.query == null && filter?.handle == null) {
                // Built only when nodeId, query and handle are all null, because those filters are
                // expressed only through relationship or property joins. It selects the same three
                // column positions as the relationship query so that UNION can combine them.
                var query = "SELECT DISTINCT t.uid, te.display_order, te.uid FROM tile AS t"
                var p = ""
                val args = ArrayList<Any?>()

                filter?.externalId?.let {
                    p += (if (p.isNotEmpty()) " AND" else " WHERE") + " t.uid = ?"
                    args.add(it)
                }
                filter?.parentUid?.let {
                    // Here parentUid is matched against the tile's own parent_uid column, not
                    // against tile_relationship.
                    p += (if (p.isNotEmpty()) " AND" else " WHERE") + " t.parent_uid = ?"
                    args.add(it)
                }
                filter?.description?.let {
                    p += (if (p.isNotEmpty()) " AND" else " WHERE") + " te.experience_uid = ?"
                    args.add(it)
                }
                filter?.endpoint?.let {
                    p += (if (p.isNotEmpty()) " AND" else " WHERE") + " te.screen_route_path = ?"
                    args.add(it)
                }
                filter?.vendorId?.let {
                    p += (if (p.isNotEmpty()) " AND" else " WHERE") + " t.tile_type = ?"
                    args.add(it)
                }
                filter?.jobId?.let {
                    p += (if (p.isNotEmpty()) " AND" else " WHERE") + " te.group_uid = ?"
                    args.add(it)
                }

                // The relationship query is rebuilt with the same filter and placed into NOT
                // EXISTS. Because it does not refer to this query's t, NOT EXISTS is either true
                // for every row or for none. So experience rows appear only when the relationship
                // query matches nothing.
                val relationshipQuery = buildRelationshipQuery(db, filter)

                relationshipQuery.first?.let {
                    p += (
                        if (p.isEmpty()) {
                            " WHERE"
                        } else {
                            " AND"
                        }
                        )
                    p += " NOT EXISTS ($it)"
                    args.addAll(relationshipQuery.second)
                }

                // The subquery's arguments were added after this query's own condition arguments,
                // which matches their order in the final text.
                query += " LEFT JOIN tile_experience AS te ON te.tile_uid = t.uid" + p
                Pair(query, args)
            } else {
                Pair(null, ArrayList())
            }

            rr.first?.let {
                queries.add(it)
                queryParameters.addAll(rr.second)
            }

            // ORDER BY applies to the whole union. Only the default sort is supported: by column 2
            // (display order) in the given direction, then by column 3 (the relationship or
            // experience uid) ascending. Other sort names are logged and ignored.
            if (sort != null) {
                when (sort.name) {
                    DataObjectSort.SortName.Default -> {
                        order = order + " ORDER BY 2 " + sort.direction.sqlValue + ", 3"
                    }
                    else -> {
                        Logger.e(this, "$sort is not supported")
                    }
                }
            }

            // UNION, unlike UNION ALL, also removes rows that come out identical from both
            // queries.
            val sql = StringUtil.join(queries, " UNION ") + order
            val resultSet = db.query(sql, queryParameters)
            // Probes whether any row exists and closes that cursor, then runs the same SQL again
            // so the caller gets a result set positioned before its first row.
            val hasRows = resultSet.next()
            resultSet.close()

            if (hasRows) {
                return db.query(sql, queryParameters)
            }
        }

        return SqliteResultSet()
    }

    /**
     * Returns the value stored under key. Failing that, it queries aliases twice with the same
     * filter object: first on variantCode and then trying each alias's old key, next on userId and
     * then trying each alias's new key. The first alias key found in the property map wins; null
     * comes back when none match.
     */
    fun propertyValue(key: String): String? {
        val propertyMap = loadProperties()

        propertyMap[key]?.let {
            return it.getValue()
        }

        // Look the key up through its aliases, first as an old key, then as a new key
        val queryFilter = DataObjectFilter()
        queryFilter.variantCode = key
        // Cleared so that only the variantCode condition narrows the first alias query; the second
        // query swaps the two fields.
        queryFilter.userId = null

        for (alias in TilePropertyAlias().findAll<TilePropertyAlias>(queryFilter)) {
            val oldTilePropertyKey = alias.getOldTilePropertyKey() ?: continue
            propertyMap[oldTilePropertyKey]?.let { property ->
                return property.getValue()
            }
        }

        queryFilter.variantCode = null
        queryFilter.userId = key

        for (alias in TilePropertyAlias().findAll<TilePropertyAlias>(queryFilter)) {
            val newTilePropertyKey = alias.getNewTilePropertyKey() ?: continue
            propertyMap[newTilePropertyKey]?.let { property ->
                return property.getValue()
            }
        }

        return null
    }

    /**
     * Like the getters that follow, it hydrates before reading its backing field.
     */
    override val title: String? get() {
        ensureHydrated()
        return _title
    }

    override val subtitle: String? get() {
        ensureHydrated()
        return _subtitle
    }

    override fun body(): CharSequence? {
        ensureHydrated()
        return body
    }

    /**
     * Returns "" rather than null when there is no tile_type, so TileType lookups always get a
     * string.
     */
    fun tileTypeName(): String {
        ensureHydrated()
        return tileType.orEmpty()
    }

    fun foregroundImageUrl(): String? {
        ensureHydrated()
        return foregroundImageUrl
    }

    fun backgroundImageUrl(): String? {
        ensureHydrated()
        return backgroundImageUrl
    }

    fun backgroundImageAccessibilityText(): String? {
        ensureHydrated()
        return backgroundImageAccessibilityText
    }

    fun iconAccessibilityText(): String? {
        ensureHydrated()
        return iconAccessibilityText
    }

    fun variant(): String? {
        ensureHydrated()
        return variant
    }

    fun videoAccessibilityText(): String? {
        ensureHydrated()
        return videoAccessibilityText
    }

    /**
     * When no identifier is stored, it falls back to the resolved TileType's value, which may
     * itself be null.
     */
    fun accessibilityIdentifier(): String? {
        ensureHydrated()
        return accessibilityIdentifier ?: tileType()?.value
    }

    fun icon(): String? {
        ensureHydrated()
        return icon
    }

    /**
     * Gathers descendants up to depth levels: depth 1 gives direct children only, depth 2 adds
     * grandchildren, and 0 or less gives an empty map. The depth bound also ends recursion if
     * relationships form a cycle.
     */
    fun collectChildren(depth: Int): HashMap<String, Tile> {
        if (depth <= 0) {
            return HashMap()
        }

        val tileMap = HashMap<String, Tile>()
        val filter = DataObjectFilter()
        filter.parentUid = uid
        filter.source = source

        // A parentUid filter makes the relationship query select children of this uid, and it
        // matches t.parent_uid in the experience query.
        val tmp = queryMap<Tile>(filter)

        for (tmpKey in tmp.keys) {
            val tmpTile = tmp[tmpKey] as Tile?

            tmpTile?.let { tile ->
                tileMap[tmpKey] = tile
                // Descendants are merged into one flat map, so a key reached twice keeps the last
                // tile stored for it.
                tileMap.putAll(tile.collectChildren(depth - 1))
            }
        }

        return tileMap
    }

    /**
     * Mirror of collectChildren: it climbs parents through the query filter up to depth levels
     * into one flat map.
     */
    fun collectParents(depth: Int): HashMap<String, Tile> {
        if (depth <= 0) {
            return HashMap()
        }

        val tileMap = HashMap<String, Tile>()
        val queryFilter = DataObjectFilter()
        // With query set, buildRelationshipQuery selects parents of this uid and the experience
        // query is left out.
        queryFilter.query = uid
        queryFilter.source = source
        val tmp = queryMap<Tile>(queryFilter)

        for (tmpKey in tmp.keys) {
            val tmpTile = tmp[tmpKey] as Tile?

            tmpTile?.let { tile ->
                tileMap[tmpKey] = tile
                tileMap.putAll(tile.collectParents(depth - 1))
            }
        }

        return tileMap
    }

    /**
     * Returns the cached type if one was resolved. Otherwise it tries a direct lookup, then
     * aliases that map from this type, then aliases that map to it.
     */
    @Suppress("ReturnCount")
    fun tileType(): TileType? {
        cachedTileType?.let {
            return it
        }

        // First look the type up by the tile's own type name and variant
        val tileTypeName = tileTypeName()

        var tileType = TileType.get(tileTypeName, variant())
        // Caching a null here does not stop later calls, because only a non-null cache returns
        // early, so alias lookups run again on each call until a type resolves.
        cachedTileType = tileType

        if (tileType != null) {
            return tileType
        }

        // Then by aliases whose old type and variant are the tile's: the new type they name
        val queryFilter = DataObjectFilter()
        queryFilter.sku = tileTypeName
        // A null variant is wrapped as an Optional of an empty string instead of being left unset.
        queryFilter.tag2 = Optional.of(variant() ?: "")
        queryFilter.replyTo = null
        queryFilter.quoteId = null

        val oldAliases = TileTypeAlias().findAll<TileTypeAlias>(queryFilter)

        // Aliases are tried in query order; the first whose new type and variant resolve through
        // TileType.get is cached and returned.
        for (oldAlias in oldAliases) {
            oldAlias.newTileType?.let {
                tileType = TileType.get(it, oldAlias.newVariant)
            }

            if (tileType != null) {
                cachedTileType = tileType
                return tileType
            }
        }

        // Finally by aliases whose new type and variant are the tile's: the old type they name
        queryFilter.sku = null
        // Resets the conditions of the first alias query before the reverse lookup reuses the same
        // filter.
        queryFilter.tag2 = null
        queryFilter.quoteId = tileTypeName
        queryFilter.replyTo = Optional.of(variant() ?: "")

        val newAliases = TileTypeAlias().findAll<TileTypeAlias>(queryFilter)

        // The first alias whose old type and variant resolve is cached and returned.
        for (newAlias in newAliases) {
            newAlias.oldTileType?.let {
                tileType = TileType.get(it, newAlias.oldVariant)
            }

            if (tileType != null) {
                cachedTileType = tileType
                return tileType
            }
        }

        // Every resolved path returned earlier, so this is null here.
        return cachedTileType
    }

    /**
     * Queried fresh on each read, not cached. Null tags are dropped and the rest are sorted in
     * natural string order, so equal tag sets always compare equal as lists.
     */
    override val tags: List<String> get() {
        val filter = DataObjectFilter()
        filter.externalId = uid
        filter.source = source
        val tags = TileTag(this).findAll<TileTag>(filter)
        return tags.mapNotNull { it.tag }.sorted()
    }

    /**
     * Description of this tile is its call-to-action text.
     */
    override val description: String? get() {
        ensureHydrated()
        return callToAction
    }

    /**
     * Product uid from the ProductId property, frozen at its first read by the lazy delegate.
     */
    override val id: String? get() {
        return _productUid
    }

    /**
     * Read from the cached property map on each call, so unlike id it is not frozen by a lazy
     * delegate.
     */
    override val categoryId: String? get() {
        return loadProperties()[TileProperty.Key.ProductCategoryId.rawValue]?.getValue()
    }

    /**
     * Looks the category up by categoryId on each read.
     */
    override val category: ProductCategory? get() {
        return ProductCategory(this).findByUid(categoryId)
    }

    /**
     * Children come from queryResultSet with a parentUid filter, in its order.
     */
    override val children: List<Tile> get() {
        val filter = DataObjectFilter()
        filter.parentUid = uid
        filter.source = source
        val tiles: List<Tile> = findAll(filter)

        // Hidden tiles are only included when tile debugging is enabled.
        return tiles.filter {
            // Each child's isVisible reads its tags, so this runs one tag query per child unless
            // tile debugging is on.
            it.isVisible || Config.instance.isTileDebugEnabled
        }
    }

    /**
     * Unlike children, this includes hidden tiles.
     */
    val childrenIncludingHidden: List<Tile>
        get() {
            // Uses the same parentUid query as children but skips the visibility filter.
            ensureHydrated()
            val filter = DataObjectFilter()
            filter.parentUid = uid
            filter.source = source
            return findAll(filter)
        }

    /**
     * Both url and route() return the stored invoked_route value.
     */
    override val url: String? get() {
        ensureHydrated()
        return route
    }

    override fun route(): String? {
        ensureHydrated()
        return route
    }

    /**
     * Returns the stored video URL.
     */
    override val badge: String? get() {
        ensureHydrated()
        return videoUrl
    }

    /**
     * Parses the rich-text body once and keeps the result until hydrate or updateFields resets it.
     */
    override val footer: CharSequence? get() {
        if (plainBody == null) {
            ensureHydrated()
            plainBody = ContentfulRichText.parsePlainText(body)
        }

        return plainBody
    }

    override val type2: TileType? get() = tileType()

    override val imageUrl: String? get() = backgroundImageUrl()

    override val altText: String? get() = backgroundImageAccessibilityText()

    override val link: String? get() = route()

    /**
     * Looks a Product up by the same ProductId value that id returns.
     */
    override val product: Product? get() = findByUid(Product(this), id)

    /**
     * Tiles carry no size of their own; the views size them.
     */
    override val size: Size get() = Size(0, 0)

    /**
     * Attribute reads go through propertyValue, so alias keys also resolve.
     */
    override fun getAttribute(name: String): String? = propertyValue(name)

    /**
     * Loads the row fields and the property map up front, so later reads of either need no query.
     */
    override fun preload() {
        ensureHydrated()
        loadProperties()
    }

    /**
     * A tile without tags always matches; otherwise every tag group needs a matching tag.
     */
    override fun matches(evaluatorChain: TagEvaluatorChain?): Boolean =
        evaluatorChain?.matchesAll(tags, this) ?: true

    /**
     * Visible when its tags match the default tag chain.
     */
    override val isVisible: Boolean get() = matches(ITile.defaultChain)

    /**
     * Visible when its tags match the given chain.
     */
    fun isVisible(evaluatorChain: TagEvaluatorChain?): Boolean = matches(evaluatorChain)

    /**
     * Calls tileType(), which may hydrate and run alias queries.
     */
    override fun toString(): String {
        return "${tileType()} ($uid)"
    }

    /**
     * Clears the whole tile table, but only in the Local region database; related tables are left
     * as they are.
     */
    override fun deleteAll() {
        context?.getDatabase(DataObjectSource.Local, DataObjectScope.Region)?.execute("DELETE FROM tile WHERE 1")
    }

    override val scope: DataObjectScope
        get() = DataObjectScope.Region

    /**
     * This order sets the order in which queryResultSet tries sources.
     */
    override val sources: List<DataObjectSource>
        get() = listOf(DataObjectSource.Local, DataObjectSource.Static)

    override val tableName: String get() {
        return "tile"
    }

    override fun create(context: ModelContext?, uid: String, source: DataObjectSource?): DataObject {
        return Tile(context, uid, source)
    }

    /**
     * True when a row with this uid exists in the given database.
     */
    override fun exists(db: SqliteDB, uid: String): Boolean {
        return db.queryString("SELECT uid FROM tile WHERE uid = ?", uid) != null
    }

    /**
     * Creates the base table when it is absent, then adds each later column only when it is
     * missing. This makes the call safe to repeat and brings older and newer databases to the same
     * set of columns.
     */
    fun ensureSchema(db: SqliteDB) {
        if (!db.tableExists("tile")) {
            db.execute("CREATE TABLE tile ("
                + "uid TEXT PRIMARY KEY,"
                + "tile_type TEXT NOT NULL,"
                + "version TEXT DEFAULT NULL,"
                + "title TEXT,"
                + "subtitle TEXT,"
                + "call_to_action TEXT,"
                + "accessibility_identifier DEFAULT NULL,"
                + "parent_uid TEXT,"
                + "background_image_url TEXT,"
                + "foreground_image_url TEXT,"
                + "video_url TEXT,"
                + "show_separator BOOL DEFAULT 0,"
                + "invoked_route TEXT,"
                + "bottom_margin INTEGER DEFAULT 0,"
                + "body TEXT"
                + ")")
        }

        if (!db.hasColumn("icon", "tile")) {
            db.execute("ALTER TABLE tile ADD COLUMN icon TEXT DEFAULT NULL")
        }

        if (!db.hasColumn("variant", "tile")) {
            db.execute("ALTER TABLE tile ADD COLUMN variant TEXT DEFAULT NULL")
        }

        if (!db.hasColumn("background_image_accessibility_text", "tile")) {
            db.execute("ALTER TABLE tile ADD COLUMN background_image_accessibility_text TEXT DEFAULT NULL")
        }

        if (!db.hasColumn("icon_accessibility_text", "tile")) {
            db.execute("ALTER TABLE tile ADD COLUMN icon_accessibility_text TEXT DEFAULT NULL")
        }

        if (!db.hasColumn("video_accessibility_text", "tile")) {
            db.execute("ALTER TABLE tile ADD COLUMN video_accessibility_text TEXT DEFAULT NULL")
        }

        if (!db.hasColumn("analytics_parameters", "tile")) {
            db.execute("ALTER TABLE tile ADD COLUMN analytics_parameters TEXT DEFAULT NULL")
        }

        if (!db.hasColumn("created_at", "tile")) {
            db.execute("ALTER TABLE tile ADD COLUMN created_at TEXT DEFAULT NULL")
        }

        if (!db.hasColumn("updated_at", "tile")) {
            db.execute("ALTER TABLE tile ADD COLUMN updated_at TEXT DEFAULT NULL")
        }
    }

    override fun hydrate(): Boolean {
        // Without a database there is nothing to load, so it reports failure.
        val db = context?.getDatabaseFor(this) ?: return false

        // Columns missing from the table are read as NULL
        val bottomMargin = if (db.hasColumn("bottom_margin", "tile")) "bottom_margin" else "NULL"
        // hasColumn is checked again on every hydrate, once per optional column.
        val body = if (db.hasColumn("body", "tile")) "body" else "NULL"
        val icon = if (db.hasColumn("icon", "tile")) "icon" else "NULL"
        val variant = if (db.hasColumn("variant", "tile")) "variant" else "NULL"
        val backgroundImageAccessibilityText = if (db.hasColumn("background_image_accessibility_text", "tile")) "background_image_accessibility_text" else "NULL"
        val videoAccessibilityText = if (db.hasColumn("video_accessibility_text", "tile")) "video_accessibility_text" else "NULL"
        val iconAccessibilityText = if (db.hasColumn("icon_accessibility_text", "tile")) "icon_accessibility_text" else "NULL"
        // Each missing column is selected as a NULL literal, so result indices 0 to 18 stay fixed
        // whatever the schema.
        val sql = ("SELECT tile_type, version, title, subtitle, call_to_action, accessibility_identifier, parent_uid, background_image_url, "
            + "foreground_image_url, video_url, show_separator, invoked_route, " + bottomMargin + ", " + body + ", " + icon
            + ", " + variant + ", " + backgroundImageAccessibilityText
            + ", " + videoAccessibilityText + ", " + iconAccessibilityText
            + " FROM tile WHERE uid = ?")
        val rs = db.query(sql, uid)

        // When no row exists, fields keep their current values and the method still returns true.
        if (rs.next()) {
            tileType = rs.getString(0)
            version = rs.getString(1)
            _title = rs.getString(2)
            _subtitle = rs.getString(3)
            callToAction = rs.getString(4)
            accessibilityIdentifier = rs.getString(5)
            parentUid = rs.getString(6)
            backgroundImageUrl = rs.getString(7)
            foregroundImageUrl = rs.getString(8)
            videoUrl = rs.getString(9)
            showSeparator = rs.getBoolean(10)
            route = rs.getString(11)
            this.bottomMargin = rs.getInt(12)
            this.body = rs.getString(13)
            // Body may have changed, so the parsed plain text must be rebuilt on the next footer
            // read.
            plainBody = null
            this.icon = rs.getString(14)
            this.variant = rs.getString(15)
            this.backgroundImageAccessibilityText = rs.getString(16)
            this.videoAccessibilityText = rs.getString(17)
            this.iconAccessibilityText = rs.getString(18)
        }

        rs.close()
        return true
    }

    /**
     * Hydrates first so that a save writes back every stored field rather than nulls for fields
     * never loaded.
     */
    override fun saveOrDelete(delete: Boolean) {
        ensureHydrated()
        val db = context?.getDatabaseFor(this) ?: return

        // Deletes dependent rows before the tile itself: pages, properties, tags, relationships
        // found once by parentUid and once by query (both set to this uid), then experiences.
        if (delete) {
            val pageFilter = DataObjectFilter()
            pageFilter.externalId = uid
            for (page in TilePage(null).findAll<TilePage>(pageFilter)) {
                page.delete()
            }

            val propertyFilter = DataObjectFilter()
            propertyFilter.externalId = uid
            for (property in TileProperty().findAll<TileProperty>(propertyFilter)) {
                property.delete()
            }

            val tagFilter = DataObjectFilter()
            tagFilter.externalId = uid
            for (tag in TileTag().findAll<TileTag>(tagFilter)) {
                tag.delete()
            }

            val relationship = TileRelationship()
            val parentFilter = DataObjectFilter()
            parentFilter.parentUid = uid
            for (parentRelationship in relationship.findAll<TileRelationship>(parentFilter)) {
                parentRelationship.delete()
            }

            val childFilter = DataObjectFilter()
            childFilter.query = uid
            for (childRelationship in relationship.findAll<TileRelationship>(childFilter)) {
                childRelationship.delete()
            }

            val experienceFilter = DataObjectFilter()
            experienceFilter.externalId = uid
            for (experience in TileExperience().findAll<TileExperience>(experienceFilter)) {
                experience.delete()
            }

            db.execute("DELETE FROM tile WHERE uid = ?", uid)
        } else {
            // Lists 20 columns with 20 placeholders; the value arguments must stay in exactly this
            // column order.
            db.execute(
                "REPLACE INTO tile (uid, tile_type, version, title, subtitle, call_to_action, accessibility_identifier, parent_uid, "
                    + "background_image_url, background_image_accessibility_text, foreground_image_url, video_url, video_accessibility_text, show_separator, invoked_route, bottom_margin, body, icon, "
                    + "icon_accessibility_text, variant)"
                    + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                uid,
                tileType,
                version,
                _title,
                _subtitle,
                callToAction,
                accessibilityIdentifier,
                parentUid,
                backgroundImageUrl,
                backgroundImageAccessibilityText,
                foregroundImageUrl,
                videoUrl,
                videoAccessibilityText,
                showSeparator,
                route, bottomMargin, body, icon, iconAccessibilityText, variant,
            )
        }
    }

    /**
     * Compares each argument with the hydrated value and stores any that differ. If anything
     * changed it persists once and sends one status notification, and it returns whether a change
     * happened.
     */
    fun updateFields(
        tileType: String,
        version: String?,
        title: String?,
        subtitle: String?,
        callToAction: String?,
        accessibilityIdentifier: String?,
        parentUid: String?,
        backgroundImageUrl: String?,
        backgroundImageAccessibilityText: String?,
        foregroundImageUrl: String?,
        videoUrl: String?,
        videoAccessibilityText: String?,
        showSeparator: Boolean?,
        route: String?,
        bottomMargin: Int?,
        body: String?,
        icon: String?,
        iconAccessibilityText: String?,
        variant: String?,
        context: CallingContext?,
    ): Boolean {
        // Hydrating first makes the comparisons run against stored values rather than unloaded
        // nulls.
        ensureHydrated()

        var didChange = if (tileType != this.tileType) {
            this.tileType = tileType
            true
        } else false

        if (this.version != version) {
            this.version = version
            didChange = true
        }

        if (this._title != title) {
            this._title = title
            didChange = true
        }

        if (this._subtitle != subtitle) {
            this._subtitle = subtitle
            didChange = true
        }

        if (this.callToAction != callToAction) {
            this.callToAction = callToAction
            didChange = true
        }

        if (this.accessibilityIdentifier != accessibilityIdentifier) {
            this.accessibilityIdentifier = accessibilityIdentifier
            didChange = true
        }

        // A new body also drops the cached plain text so that footer parses the new body again.
        if (this.body != body) {
            this.body = body
            this.plainBody = null
            didChange = true
        }

        if (this.backgroundImageUrl != backgroundImageUrl) {
            this.backgroundImageUrl = backgroundImageUrl
            didChange = true
        }

        if (this.backgroundImageAccessibilityText != backgroundImageAccessibilityText) {
            this.backgroundImageAccessibilityText = backgroundImageAccessibilityText
            didChange = true
        }

        if (this.foregroundImageUrl != foregroundImageUrl) {
            this.foregroundImageUrl = foregroundImageUrl
            didChange = true
        }

        if (this.icon != icon) {
            this.icon = icon
            didChange = true
        }

        if (this.iconAccessibilityText != iconAccessibilityText) {
            this.iconAccessibilityText = iconAccessibilityText
            didChange = true
        }

        if (variant != this.variant) {
            this.variant = variant
            didChange = true
        }

        if (this.videoUrl != videoUrl) {
            this.videoUrl = videoUrl
            didChange = true
        }

        if (this.videoAccessibilityText != videoAccessibilityText) {
            this.videoAccessibilityText = videoAccessibilityText
            didChange = true
        }

        if (this.parentUid != parentUid) {
            this.parentUid = parentUid
            didChange = true
        }

        if (this.showSeparator != showSeparator) {
            // A null argument is stored as false.
            this.showSeparator = showSeparator ?: false
            didChange = true
        }

        if (this.route != route) {
            this.route = route
            didChange = true
        }

        if (this.bottomMargin != bottomMargin) {
            this.bottomMargin = bottomMargin
            didChange = true
        }

        // Several changed fields still lead to only one write and one notification.
        if (didChange) {
            persist()
            DataObjectStatus.notifyStatus(this, context)
        }

        return didChange
    }
}
