/*
 * Models one color variant of a product and maps it to the product_color table, plus the side
 * tables that hold its images and videos. Getters call ensureHydrated before they read fields.
 * forProductAndColor and update change fields while holding a one-permit semaphore, and update
 * calls persist only when a value actually changed. getImageUrls and queryResultSet both walk the
 * sources list in order: the first source's database is "main", each later one is attached under
 * its alias, and one subquery per database is combined with UNION. queryResultSet builds SQL text
 * and a positional argument list whose order must match the placeholders exactly.
 */
package com.veldevan.shop.model

import com.veldevan.kernel.SqliteDB
import com.veldevan.kernel.SqliteResultSet
import com.veldevan.shop.service.ImageService
import com.veldevan.shop.ui.adapter.ProductViewHolder
import com.veldevan.shop.ui.fragment.ProductFragment
import com.veldevan.shop.util.CallingContext
import com.veldevan.shop.util.joinToString
import java.util.Locale
import java.util.concurrent.Semaphore

class ProductColor : DataObject {

    data class Media(val imageUrl: String, val videoUrl: String?)

    private var productUid: String? = null
    private var name: String? = null
    private var imageUrl: String? = null
    private var colorCode: String? = null
    private var displayOrder: Int? = null
    /**
     * One-permit semaphore guarding field writes in forProductAndColor and update. It is not
     * reentrant, so code holding it must not call either method on the same object again. Getters
     * do not take it.
     */
    private val lock = Semaphore(1)

    constructor(context: ModelContext?, uid: String, source: DataObjectSource?) : super(context, uid, source)
    constructor(contextBearer: DataObject?) : super(contextBearer)

    /**
     * The uid is the product uid and the color code joined by ":::", so product "P1" with color
     * "RED" gives "P1:::RED". Calling again with the same pair goes to the same uid in the Local
     * source and rewrites the same two fields.
     */
    fun forProductAndColor(productUid: String, colorCode: String): ProductColor = getOrCreate(this, productUid + ":::" + colorCode, DataObjectSource.Local).apply {
        lock.acquire()
        this.productUid = productUid
        this.colorCode = colorCode
        lock.release()
    }

    fun getDisplayName(): String? {
        ensureHydrated()
        return name
    }

    fun getColorCode(): String? {
        ensureHydrated()
        return colorCode
    }

    /**
     * Returns the color image URL sized for the larger of the preloaded color image sizes.
     */
    fun getPreloadedImageUrl(): String? {
        // Picks whichever of the two preloaded sizes has the larger width; on equal widths the
        // view holder size wins because of the <= test. For example, a fragment width of 200
        // against a holder width of 120 resizes for the fragment size.
        val service = ImageService.getInstance()
        ensureHydrated()
        val url = imageUrl
        val fragmentSize = ProductFragment.preloadedColorImageSize()
        val holderSize = ProductViewHolder.preloadedColorImageSize()
        return service.getResizedUrl(url, if (fragmentSize.width <= holderSize.width) holderSize else fragmentSize, 80)
    }

    fun getName(): String? {
        ensureHydrated()
        return name
    }

    /**
     * Returns an empty list when there is no first source or no database for it.
     */
    fun getImageUrls(): List<String> {
        val scope = DataObjectScope.Region
        val source = sources.firstOrNull()
        val db = context?.getDatabase(source, scope)
        if (source != null) {
            if (db != null) {
                val queries = ArrayList<String>()
                val args = ArrayList<String>()
                for (sourceStep in sources) {
                    // The first source's database is queried as "main". A later source is skipped
                    // when its database is missing or cannot be attached; otherwise it is queried
                    // through the alias it was attached under.
                    val dbName = if (source == sourceStep) "main" else {
                        val attachDB = context?.getDatabase(sourceStep, scope) ?: continue
                        if (db.attach(attachDB)) {
                            attachDB.alias
                        } else {
                            continue
                        }
                    }
                    queries.addToList("SELECT url, display_order FROM $dbName.product_color_image WHERE product_color_uid = ?")
                    // One uid argument is added per subquery, keeping the argument count equal to
                    // the number of placeholders.
                    args.addToList(uid)
                }
                // With both sources available, two SELECTs are joined by UNION and bound to [uid,
                // uid]. UNION drops identical (url, display_order) rows, and "ORDER BY 2" sorts
                // the merged rows by display_order.
                val rs = db.query(queries.joinToString(" UNION ") + " ORDER BY 2", args)
                val list = ArrayList<String>()
                while (rs.next()) {
                    // Rows whose url is null are skipped, so the list only ever holds non-null
                    // strings.
                    val url = rs.getString(rs.getColumnIndex("url")) ?: continue
                    list.addToList(url)
                }
                rs.close()
                return list
            }
        }
        return ArrayList()
    }

    /**
     * Every statement uses IF NOT EXISTS or a column check, so calling this again on an existing
     * database leaves the schema as it is.
     */
    fun createTables(db: SqliteDB) {
        db.execute("""
        CREATE TABLE IF NOT EXISTS product_color (
            uid TEXT PRIMARY KEY NOT NULL,
            product_uid TEXT NOT NULL REFERENCES product(uid),
            name TEXT,
            name_nocase TEXT,
            color_code TEXT,
            image_url TEXT,
            display_order INTEGER NOT NULL
        )
        """)
        db.execute("CREATE INDEX IF NOT EXISTS product_color_display_order ON product_color (product_uid, display_order)")
        db.execute("""
        CREATE TABLE IF NOT EXISTS product_color_video (
            product_color_uid TEXT NOT NULL REFERENCES product_color(uid),
            url TEXT NOT NULL,
            display_order INTEGER NOT NULL
        )
        """)
        // The unique index means a given URL can appear at most once per color in the video table.
        db.execute("CREATE UNIQUE INDEX IF NOT EXISTS product_color_video_unique ON product_color_video(product_color_uid, url)")
        // The abbreviation column is added only when hasColumn reports it missing, because SQLite
        // rejects ADD COLUMN for a column that already exists. This lets databases with either
        // shape be opened.
        if (!db.hasColumn("abbreviation", "product_color")) {
            db.execute("ALTER TABLE product_color ADD COLUMN abbreviation TEXT DEFAULT NULL")
        }
    }

    /**
     * Updates the model with the specified values.
     *
     * @return true if the model was updated
     */
    fun update(name: String?, imageUrl: String?, colorCode: String?, productUid: String?, displayOrder: Int?, context: CallingContext?): Boolean {
        // Holds the semaphore across hydration, comparison and persist, so two concurrent updates
        // cannot interleave their field writes.
        lock.acquire()
        ensureHydrated()
        var changed = false
        // Each argument replaces the stored value when it differs, including null. Passing null
        // therefore clears a field rather than keeping the old value.
        if (this.name != name) {
            this.name = name
            changed = true
        }
        if (this.imageUrl != imageUrl) {
            this.imageUrl = imageUrl
            changed = true
        }
        if (this.colorCode != colorCode) {
            this.colorCode = colorCode
            changed = true
        }
        if (this.productUid != productUid) {
            this.productUid = productUid
            changed = true
        }
        // For example, if only displayOrder differs (stored 3, passed 4), changed becomes true,
        // persist runs, and the method returns true.
        if (this.displayOrder != displayOrder) {
            this.displayOrder = displayOrder
            changed = true
        }

        if (changed) {
            persist()
        }
        lock.release()
        // Listeners are notified after the permit is released, so a listener that calls update on
        // this same object does not block on the non-reentrant semaphore.
        if (changed) {
            DataObjectStatus.notifyStatus(this, context)
        }
        return changed
    }

    override val scope: DataObjectScope
        get() = DataObjectScope.Region

    /**
     * Order matters: Static comes first, so its database is "main" in getImageUrls and
     * queryResultSet, and Local is attached to it.
     */
    override val sources: List<DataObjectSource>
        get() = listOf(
            DataObjectSource.Static,
            DataObjectSource.Local
        )

    override val tableName: String
        get() = "product_color"

    override fun exists(db: SqliteDB, uid: String): Boolean {
        // Checks only the table in the database passed in as "main", not any attached database.
        return db.queryString("SELECT uid FROM main.product_color WHERE uid = ?", uid) != null
    }

    override fun hydrate(): Boolean {
        // Returns false only when no database is available. When no row matches the uid, it still
        // returns true and the fields keep their current values.
        val db = context?.getDatabaseFor(this) ?: return false
        // Selecting the literal NULL when the abbreviation column is absent keeps the result at
        // six columns, so the index-based reads below stay valid on both schemas.
        val rs = db.query("SELECT name, image_url, color_code, product_uid, display_order, ${if (!db.hasColumn("abbreviation", "product_color")) "NULL" else "abbreviation"} FROM main.product_color " +
                "WHERE uid = ?", uid)
        if (rs.next()) {
            name = rs.getString(0)
            imageUrl = rs.getString(1)
            colorCode = rs.getString(2)
            productUid = rs.getString(3)
            displayOrder = rs.getInt(4)
            // Abbreviation is read but not kept
            rs.getString(5)
        }
        rs.close()
        return true
    }

    override fun saveOrDelete(delete: Boolean) {
        ensureHydrated()
        // Writes and deletes always go to the Local region database, whichever source the object
        // was loaded from. If that database is missing, nothing happens.
        context?.getDatabase(DataObjectSource.Local, DataObjectScope.Region)?.let { db ->
            if (delete) {
                db.execute("DELETE FROM main.product_color WHERE uid = ?", uid)
            } else {
                val args = ArrayList<Any?>()
                args.addToList(uid)
                args.addToList(productUid)
                args.addToList(name)
                // name_nocase stores the name lowercased with Locale.ROOT, so case-insensitive
                // matching in queryResultSet does not depend on the device locale. A null name
                // stores null.
                args.addToList(name?.lowercase(Locale.ROOT))
                args.addToList(colorCode)
                args.addToList(imageUrl)
                args.addToList(displayOrder)
                // REPLACE keys on the uid primary key, so saving an existing color overwrites its
                // row instead of adding a second one.
                db.execute("REPLACE INTO main.product_color (uid, product_uid, name, name_nocase, color_code, image_url, display_order) " +
                        "VALUES (?, ?, ?, ?, ?, ?, ?)", args)
            }
        }
    }

    /**
     * Builds a fresh ProductColor carrying the given context, uid and source.
     */
    override fun create2(context: ModelContext?, uid: String, source: DataObjectSource?): DataObject = ProductColor(context, uid, source)

    /**
     * Returns an empty result set when the first source or its database is missing. It also
     * returns early with an empty set when a required attached table cannot be resolved in the
     * size-category, assortment or store-inventory filters.
     */
    override fun queryResultSet(filter: DataObjectFilter?, sort: DataObjectSort?): SqliteResultSet {
        val scope = DataObjectScope.Region
        val source = sources.firstOrNull()
        val db = context?.getDatabase(source, scope)
        if (source == null || db == null) {
            return SqliteResultSet()
        }

        var sortDescriptors: MutableList<DataObjectSort.SortDescriptor> = ArrayList()
        val sortArguments = ArrayList<Any?>()

        if (filter?.descriptionContains != null) {
            // With an assortment filter, the assortment's display order becomes the first sort
            // key, ahead of anything the sort adds. This applies even when sort is null.
            sortDescriptors.addToList(DataObjectSort.SortDescriptor("papc.display_order", "product_assortment_display_order"))
        }
        var orderBy: String

        if (sort != null) {
            val descriptors = ArrayList(sortDescriptors)
            val descriptorArguments = ArrayList<String>()

            // Set up the sort descriptors for the sort name
            when (sort.name.ordinal) {
                0 -> {
                    // For sort ordinal 0 with an order array, each listed color code becomes a
                    // descending "pc.color_code=?" key. With ["RED", "BLUE"], RED rows sort first,
                    // then BLUE, then the rest by display order, name and uid. Each code is also
                    // queued as a bound argument.
                    val orderByArray = sort.orderArray
                    if (orderByArray != null && orderByArray.isNotEmpty()) {
                        for ((i, str) in orderByArray.withIndex()) {
                            descriptors.addToList(DataObjectSort.SortDescriptor("pc.color_code=?", "color_code_$i", DataObjectSort.SortDirection.DESCENDING))
                            descriptorArguments.addToList(str)
                        }
                        descriptors.addToList(DataObjectSort.SortDescriptor("pc.display_order", "display_order", sort.direction))
                        descriptors.addToList(DataObjectSort.SortDescriptor("pc.name_nocase", "name_nocase", sort.direction))
                        descriptors.addToList(DataObjectSort.SortDescriptor("pc.uid", "uid"))
                    } else {
                        descriptors.addToList(DataObjectSort.SortDescriptor("pc.display_order", "display_order", sort.direction))
                        descriptors.addToList(DataObjectSort.SortDescriptor("pc.uid", "uid"))
                    }
                }
                1, 2, 3, 4 -> {
                    "$sort is not supported"
                }
                5 -> {
                    // For sort ordinal 5, rows sort by lowercased name in the requested direction,
                    // with display order and uid breaking ties.
                    descriptors.addToList(DataObjectSort.SortDescriptor("pc.name_nocase", "name_nocase", sort.direction))
                    descriptors.addToList(DataObjectSort.SortDescriptor("pc.display_order", "display_order"))
                    descriptors.addToList(DataObjectSort.SortDescriptor("pc.uid", "uid"))
                }
                6 -> {
                    // For sort ordinal 6, rows are grouped by whether a price exists, then ordered
                    // by sale price, falling back to list price. These expressions use the ps and
                    // s aliases, which are joined later by either the size-category filter or the
                    // price sort join.
                    descriptors.addToList(DataObjectSort.SortDescriptor("coalesce(s.sale_price, s.list_price) IS NULL", "has_price"))
                    descriptors.addToList(DataObjectSort.SortDescriptor("coalesce(s.sale_price, s.list_price)", "price", sort.direction))
                    descriptors.addToList(DataObjectSort.SortDescriptor("not(on_sale)", "not_on_sale", sort.direction))
                    descriptors.addToList(DataObjectSort.SortDescriptor("pc.display_order", "display_order", sort.direction))
                }
                else -> {
                }
            }
            sortDescriptors = descriptors

            // Set up ORDER BY
            val orderTerms = ArrayList<String>(sortDescriptors.size)
            orderBy = if (sortDescriptors.isNotEmpty()) {
                val direction = sortDescriptors[0].direction
                if (direction == DataObjectSort.SortDirection.ASCENDING) "2" else "2 ${direction.rawValue}"
            } else {
                if (orderTerms.isEmpty()) "" else " ORDER BY ${orderTerms.joinToString(", ")}"
            }
            // The color-code arguments follow the source argument in every subquery because their
            // placeholders sit in the selected fields, right after "? AS _source".
            sortArguments.addAll(descriptorArguments)
        } else {
            orderBy = ""
        }
        val fields: String
        if (sortDescriptors.isNotEmpty()) {
            val expressions = ArrayList<String>(sortDescriptors.size)
            for (sd in sortDescriptors) {
                expressions.add(sd.expression)
            }
            // Each descriptor's expression is added to the selected columns, so every subquery
            // returns the values the outer ORDER BY relies on.
            fields = ", " + expressions.joinToString(", ")

            val orderClauses = ArrayList<String>(sortDescriptors.size)
            for (sd in sortDescriptors) {
                orderClauses.add("${sd.alias ?: sd.value} ${sd.direction.rawValue}")
            }
            // Whenever descriptors exist, this overwrites the orderBy chosen above, so the final
            // ordering always follows the descriptor list with each descriptor's own direction.
            orderBy = " ORDER BY " + orderClauses.joinToString(", ")
        } else {
            fields = ""
        }

        val subQueries = ArrayList<String>()
        val queryArguments = ArrayList<Any?>()

        // Builds one subquery per reachable source, using the same attach-or-skip rule as
        // getImageUrls.
        for (sourceStep in sources) {
            // Attach DB
            val dbName = if (source == sourceStep) "main" else {
                val attachDB = context?.getDatabase(sourceStep, scope) ?: continue
                if (db.attach(attachDB)) {
                    attachDB.alias
                } else {
                    continue
                }
            }

            val query = StringBuilder("SELECT DISTINCT pc.uid, ? AS _source$fields FROM $dbName.product_color AS pc")

            // Per subquery, arguments go in text order: the source value, then the sort arguments,
            // then the arguments of each join or WHERE condition as it is appended.
            queryArguments.addToList(sourceStep.value)
            queryArguments.addAll(sortArguments)

            var where = StringBuilder("")
            // Product category size filter
            val sizeCode = filter?.descriptionContainsFirst
            // The size-category join applies only when a category uid is present and isVisible is
            // exactly true.
            if (sizeCode != null && filter.isVisible == true) {
                SelectedProductCategoryFilter(this)
                val attachedTable = db.attachedColumn("selected_product_category_filter", context?.localRegionDB) ?: return SqliteResultSet()
                val onlineInventoryTable = SkuOnlineInventory.getQualifiedTableName(db, context)
                // Without the inventory table, the clause begins with AND, so it extends the ON
                // condition of the preceding sku join rather than adding a join of its own.
                val stockClause = "" + if (Config.instance.isEisEcommBopisInventoryEnabled() && onlineInventoryTable != null) {
                    "JOIN $onlineInventoryTable AS soi ON soi.uid = s.uid AND soi.quantity > 0"
                } else {
                    "AND NOT s.is_out_of_stock_online"
                }
                query.append(
                    " JOIN $dbName.product_sku AS ps ON pc.uid = ps.product_color_uid INNER JOIN $dbName.sku AS s ON ps.sku_uid = s.uid " +
                            "$stockClause INNER JOIN $dbName.product_size AS size ON ps.product_size_uid = size.uid AND REPLACE(size.name_nocase, ?, ?) IN (SELECT LOWER(REPLACE(uft.value_uid, ?, ?)) " +
                            "FROM $attachedTable AS uft " +
                            "JOIN main.product_category_filter AS pcf ON pcf.uid = uft.filter_uid AND pcf.type = ? " +
                            "INNER JOIN main.product_category_product_category_filter_link AS pcpcfl ON uft.filter_uid = pcpcfl.product_category_filter_uid AND pcpcfl.product_category_uid = ?)")
                // These four arguments remove spaces from both sides before comparing sizes. A
                // stored value "X L" and a size name "x l" both become "xl" and match.
                queryArguments.addToList(" ")
                queryArguments.addToList("")
                queryArguments.addToList(" ")
                queryArguments.addToList("")
                queryArguments.addToList(ProductCategoryFilterType.SIZE.value)
                queryArguments.addToList(sizeCode)
            }
            var joinedSku = false

            // Search
            filter?.fileName?.lowercase(Locale.ROOT)?.let { search ->
                query.append(" JOIN $dbName.product AS p ON pc.product_uid = p.uid")
                // The search text was lowercased above. For example, "Navy" is matched as "navy".
                val terms = SearchTerms(search).terms
                val abbreviation = if (Config.instance.isSearchColorAbbreviationEnabled()) {
                    ProductColor(this)
                    db.hasColumn("abbreviation", "product_color")
                } else {
                    false
                }
                val abbreviationClause = if (abbreviation) " OR pc.abbreviation LIKE ?" else ""
                // When multi-term search is enabled and there are several terms, every term must
                // match a product or color name (AND). Synonyms are then appended with OR. This
                // path does not join product_sku, so joinedSku stays false.
                if (Config.instance.isSearchMultiTermEnabled() && terms.size > 1) {
                    buildSearchClause(search, where, abbreviation, abbreviationClause, true)?.let { pair ->
                        where = pair.first
                        queryArguments.addAll(pair.second)
                    }
                    buildSearchClause(search, where, abbreviation, abbreviationClause, false)?.let { pair ->
                        where = pair.first
                        queryArguments.addAll(pair.second)
                    }
                    joinedSku = false
                } else {
                    query.append(" JOIN $dbName.product_sku AS psku ON psku.product_color_uid = pc.uid")
                    where.append(if (where.length > 0) " AND" else " WHERE")
                    where.append(" (p.name_nocase LIKE ? OR psku.sku_uid = ? OR pc.name_nocase LIKE ?$abbreviationClause)")
                    // These bind in placeholder order: product-name LIKE, exact sku uid,
                    // color-name LIKE, then abbreviation LIKE when that clause is present. For
                    // "navy" they are "%navy%", "navy", "%navy%".
                    queryArguments.addToList("%$search%")
                    queryArguments.addToList(search)
                    queryArguments.addToList("%$search%")
                    if (abbreviation) {
                        queryArguments.addToList("%$search%")
                    }
                    buildSearchClause(search, where, abbreviation, abbreviationClause, false)?.let { pair ->
                        where = pair.first
                        queryArguments.addToList(pair.second)
                    }
                    // Marks psku as joined, so the size, style-color and online-stock filters
                    // below reuse it instead of joining product_sku a second time.
                    joinedSku = true
                }
            }

            // Size
            filter?.memberId?.let { size ->
                if (!joinedSku) {
                    // Joins psku only if search has not already joined it. Both places use the
                    // same alias, so joining twice would make the alias ambiguous.
                    query.append(" JOIN $dbName.product_sku AS psku ON psku.product_color_uid = pc.uid")
                    joinedSku = true
                }
                where.append(if (where.length > 0) " AND" else " WHERE")
                where.append(" psku.product_size_uid = ?")
                queryArguments.addToList(size)
            }
            // Style color
            filter?.networkName?.let { styleColor ->
                if (!joinedSku) {
                    query.append(" JOIN $dbName.product_sku AS psku ON psku.product_color_uid = pc.uid")
                    joinedSku = true
                }
                where.append(if (where.length > 0) " AND" else " WHERE")
                where.append(" psku.product_style_color_uid = ?")
                queryArguments.addToList(styleColor)
            }
            // Product
            filter?.regionCode?.let {
                where.append(if (where.length > 0) " AND" else " WHERE")
                where.append(" pc.product_uid = ?")
                queryArguments.addToList(it)
            }
            // Products
            filter?.sizeCodes?.takeIf { it.isNotEmpty() }?.let { sizeCodes ->
                where.append(if (where.length > 0) " AND" else " WHERE")
                where.append(" pc.product_uid IN (${sizeCodes.map { "?" }.joinToString(", ")})")
                // The IN list gets one placeholder per entry, so three product uids produce "IN
                // (?, ?, ?)".
                queryArguments.addToList(sizeCodes)
            }

            // Color name
            filter?.handleContains?.lowercase(Locale.ROOT)?.let {
                where.append(if (where.length > 0) " AND" else " WHERE")
                where.append(" pc.name_nocase = ?")
                // The color name is compared exactly, but in lowercase against name_nocase, so the
                // match ignores case.
                queryArguments.addToList(it)
            }

            // ProductAssortment
            filter?.descriptionContains?.let { productAssortmentUid ->
                val pa = findByUid(ProductAssortment(this), productAssortmentUid)
                // Uses the assortment link table from this subquery's database when the assortment
                // shares the base source and the table exists. Otherwise it attaches the
                // assortment's own database. If neither works, the whole query returns an empty
                // result.
                val tableName = if (pa != null) {
                    ProductAssortmentProductColor(this)
                    if (pa.source == source) {
                        if (db.tableExists("product_assortment_product_color")) {
                            "$dbName.product_assortment_product_color"
                        } else null
                    } else {
                        val assortmentDB = pa.context?.getDatabaseFor(pa)
                        if (assortmentDB != null) {
                            db.attachedColumn("product_assortment_product_color", assortmentDB)
                        } else null
                    }
                } else null

                if (tableName == null) {
                    return SqliteResultSet()
                }
                query.append(" JOIN $tableName AS papc ON pc.uid = papc.product_color_uid")
                where.append(if (where.length > 0) " AND" else " WHERE")
                where.append(" papc.product_assortment_uid = ?")
                queryArguments.addToList(productAssortmentUid)
            }

            // ColorCode
            filter?.genderCode?.let { colorCode ->
                where.append(if (where.length > 0) " AND" else " WHERE")
                where.append(" pc.color_code = ?")
                queryArguments.addToList(colorCode)
            }

            // Store inventory
            filter?.inventoryMode?.let { inventoryMode ->
                val inventoryTableName = if (Config.instance.isEisStoreInventoryEnabled()) "sku_store_inventory" else "store_sku_inventory"
                // The inventory table name and its sku column both depend on the same config
                // switch, so they always change together.
                val attachedTable = db.attachedColumn(inventoryTableName, context?.storeDB) ?: return SqliteResultSet()
                val skuColumn = if (Config.instance.isEisStoreInventoryEnabled()) "uid" else "sku_uid"
                val joinStoreInventory = StringBuilder(" JOIN $dbName.product_sku AS ps_store ON pc.uid = ps_store.product_color_uid")
                joinStoreInventory.append(" INNER JOIN $attachedTable AS ssi ON ssi.$skuColumn = ps_store.sku_uid")

                when (inventoryMode.ordinal) {
                    // Modes 0, 4 and 5 keep only colors with at least one sku in stock at the
                    // store.
                    0 -> {
                        where.append(if (where.length > 0) " AND" else " WHERE")
                        query.append(joinStoreInventory.toString())
                        where.append(" ssi.quantity > 0")
                    }

                    // Mode 1 keeps colors that have no in-stock sku. When a product filter is set,
                    // the exclusion list is limited to that product and takes an extra argument.
                    1 -> {
                        where.append(if (where.length > 0) " AND" else " WHERE")
                        val productId = filter?.regionCode
                        if (productId != null) {
                            where.append(" pc.uid NOT IN (SELECT DISTINCT(pc.uid) FROM $dbName.product_color AS pc $joinStoreInventory WHERE pc.product_uid = ? AND  ssi.quantity > 0)")
                            queryArguments.addToList(productId)
                        } else {
                            where.append(" pc.uid NOT IN (SELECT DISTINCT(pc.uid) FROM $dbName.product_color AS pc $joinStoreInventory WHERE  ssi.quantity > 0)")
                        }
                    }

                    // Behaves the same as mode 0. Any other mode adds no inventory condition.
                    4, 5 -> {
                        where.append(if (where.length > 0) " AND" else " WHERE")
                        query.append(joinStoreInventory.toString())
                        where.append(" ssi.quantity > 0")
                    }

                    else -> {
                    }
                }
            }

            // Online stock
            filter?.isEnabled?.let { isEnabled ->
                if (!joinedSku) {
                    query.append(" JOIN $dbName.product_sku AS psku ON psku.product_color_uid = pc.uid")
                }

                val inventoryFilter = DataObjectFilter()
                inventoryFilter.regionCode = filter?.regionCode
                // When online inventory rows exist for the product filter, per-sku in_stock values
                // take precedence and the sku flag is used only where no row exists. With
                // isEnabled true, the bound values are false and true, which selects out-of-stock
                // skus.
                if (SkuOnlineInventory(this).findAll<SkuOnlineInventory>(inventoryFilter).size > 0) {
                    SkuOnlineInventory(this)
                    // If the table cannot be attached, only this filter block is skipped; the
                    // subquery is still built without an online-stock condition.
                    val attachedTable = db.attachedColumn("sku_online_inventory", context?.localRegionDB) ?: return@let
                    query.append(" JOIN $dbName.sku ON psku.sku_uid = sku.uid")
                    query.append(" LEFT JOIN $attachedTable AS si ON psku.sku_uid = si.uid")
                    where.append(if (where.length == 0) " WHERE" else " AND")
                    where.append(" CASE WHEN si.in_stock NOT NULL THEN si.in_stock = ? ELSE sku.is_out_of_stock_online = ? END")
                    queryArguments.addToList(!isEnabled)
                    queryArguments.addToList(isEnabled)
                } else {
                    where.append(if (where.length == 0) " WHERE" else " AND")
                    val attachedTable = SkuOnlineInventory.getQualifiedTableName(db, context)
                    // isEnabled true selects skus with zero quantity, and false selects skus with
                    // stock. The sku-flag fallback binds isEnabled directly against
                    // is_out_of_stock_online.
                    if (Config.instance.isEisEcommBopisInventoryEnabled() && attachedTable != null) {
                        query.append(" JOIN $attachedTable AS soi ON soi.uid = psku.sku_uid")
                        where.append(if (isEnabled) " soi.quantity = 0" else " soi.quantity > 0")
                    } else {
                        query.append(" JOIN $dbName.sku ON psku.sku_uid = sku.uid")
                        where.append(" sku.is_out_of_stock_online = ?")
                        queryArguments.addToList(isEnabled)
                    }
                }
            }

            // Price sort join
            if (sort != null && !(sizeCode != null && filter?.isVisible == true)) {
                val joinClause = when (sort.name.ordinal) {
                    6 -> {
                        " JOIN $dbName.product_sku AS ps ON pc.uid = ps.product_color_uid JOIN $dbName.sku AS s ON ps.sku_uid = s.uid"
                    }
                    else -> ""
                }
                query.append(joinClause)
            }

            subQueries.addToList("$query$where")
        }
        // The outer SELECT DISTINCT removes uids returned by more than one source, and the ORDER
        // BY is applied once to the merged rows.
        return db.query(StringBuilder("SELECT DISTINCT uid FROM (")
            .append(subQueries.joinToString(" UNION "))
            .append(')')
            .append(orderBy)
            .toString(), queryArguments)
    }

    /**
     * Appends the LIKE clauses for the search terms (joined with AND) or for the
     * search synonyms (joined with OR). Returns null when synonyms are enabled but
     * not available.
     */
    private fun buildSearchClause(
        search: String,
        query: StringBuilder,
        abbreviation: Boolean,
        abbreviationClause: String,
        includeColorName: Boolean
    ): Pair<StringBuilder, List<String>>? {
        // The caller's StringBuilder is appended in place and returned as the first element of the
        // pair, so the result is the same object that was passed in.
        val args = ArrayList<String>()

        // With includeColorName true, the search is split into terms. Otherwise the list holds
        // synonyms: empty when synonyms are disabled, null when they are enabled but the database
        // or the search_synonym table is missing.
        val terms: List<String>? = if (includeColorName) {
            SearchTerms(search).terms
        } else {
            val ctx = context
            val synonyms = ArrayList<String>()
            // Search Synonym
            if (Config.instance.isSearchSynonymsEnabled()) {
                val db = ctx?.getDatabaseFor(this)
                if (db == null || !db.tableExists("search_synonym")) {
                    null
                } else {
                    // Looks up synonyms whose input equals the whole search string, not its
                    // individual terms.
                    val rs = db.query("SELECT DISTINCT(s.output) FROM main.search_synonym AS s WHERE s.input IN (?)", mutableListOf(search) as List<Any?>)
                    while (rs.next()) {
                        val result = rs.getString(0) ?: continue
                        synonyms.addToList(result)
                    }
                    rs.close()
                    synonyms
                }
            } else {
                synonyms
            }
        }
        // Null means nothing was appended, so callers leave the WHERE text and arguments
        // unchanged.
        if (terms == null) {
            return null
        }
        for ((i, term) in terms.withIndex()) {
            // Terms are joined with AND and synonyms with OR, and the whole group is wrapped in
            // one pair of parentheses. With an empty clause and terms ["navy", "fleece"], this
            // yields " WHERE ((...) AND (...))" with four arguments, or six when abbreviation is
            // on. An empty list appends nothing.
            query.append(if (query.length > 0) (if (includeColorName) " AND" else " OR") else " WHERE")
            query.append(if (i == 0) " (" else "")
            query.append("(p.name_nocase LIKE ? OR pc.name_nocase LIKE ?$abbreviationClause)")
            query.append(if (i == terms.size - 1) ")" else "")
            args.addToList("%$term%")
            args.addToList("%$term%")
            if (abbreviation) {
                args.addToList("%$term%")
            }
        }

        return Pair(query, args)
    }

    companion object
}
