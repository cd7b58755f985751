/*
 * Represents a shop product as a database-backed data object. Each getter of a scalar field calls
 * hydrateIfNeeded, so any of them can trigger hydrate, which reads the whole product row at once;
 * update changes those fields and saveOrDelete writes them back. Colors, sizes and inseams are
 * fetched through related data objects and cached in fields the first time they are read, while
 * getColorsForContext picks a query from a FilterContext and caches its result in the model
 * context. queryResultSet builds one SELECT per data source, attaching secondary databases to the
 * primary one, joins them with UNION and appends a positional ORDER BY and an optional LIMIT. The
 * price and image helpers format the hydrated values through FormattingUtils and ImageService.
 */
package com.veldevan.shop.model

import app.gateway.TextUtils2
import android.text.TextUtils
import android.util.Size

import com.veldevan.kernel.CollectionUtil
import com.veldevan.kernel.Currency
import com.veldevan.kernel.Logger
import com.veldevan.kernel.SqliteDB
import com.veldevan.kernel.SqliteResultSet
import com.veldevan.kernel.StringUtil
import com.veldevan.shop.R
import com.veldevan.shop.Controller
import com.veldevan.shop.service.ImageService
import com.veldevan.shop.service.SelectedStoreService
import com.veldevan.shop.ui.fragment.ProductFragment
import com.veldevan.shop.util.CallingContext
import com.veldevan.shop.util.FormattingUtils

import java.util.ArrayList
import java.util.Arrays
import java.util.HashSet
import java.util.Locale

/**
 * Log tag passed to Logger for the error and warning messages written in this file.
 */
private val TAG: String = TextUtils2.getKotlinClassName(Product::class.java)

/**
 * Every field below except the three related lists and reviewsFeed is filled by hydrate from the
 * product row, so reading one getter can load all of them together.
 */
class Product : DataObject {

    // Read by hydrate and written by saveOrDelete, but update takes no argument for it or for
    // currencyCode, so update leaves both unchanged.
    private var currencySymbol: String? = null

    // Filled on the first getColors call; this class assigns it nowhere else, so later calls
    // return the same list.
    private var colors: ArrayList<ProductColor>? = null
    private var currencyCode: String? = null
    private var description: String? = null
    private var displayOrder: Int? = null
    private var inseamName: String? = null
    private var isInseam: Boolean? = null
    // Filled on the first getInseams call and reused afterwards, in the same way as colors.
    private var inseams: ArrayList<ProductInseam>? = null
    private var listPriceHigh: Currency? = null
    private var listPriceLow: Currency? = null
    /**
     * The product name
     */
    private var name: String? = null
    private var nonReturnable: Boolean? = null
    private var onSale: Boolean? = null
    // Null and unrecognised stored text both read back as NORMAL, and saveOrDelete stores NORMAL
    // as NULL.
    private var productType: ProductType? = null
    private var reviewAverageRating: Double? = null
    private var reviewCount: Int? = null
    // Held only in memory: hydrate does not read it and saveOrDelete does not write it. It changes
    // only through updateReviewsFeed.
    private var reviewsFeed: ProductReviewsFeed? = null
    private var reviewUid: String? = null
    private var reviewMaxRating: Int? = null
    private var salePriceHigh: Currency? = null
    private var salePriceLow: Currency? = null
    // Filled on the first getSizes call and reused afterwards, in the same way as colors.
    private var sizes: ArrayList<ProductSize>? = null
    private var unifiedCategoryId: String? = null
    private var unifiedId: String? = null

    // Called by create with the uid and the data source the product belongs to.
    constructor(modelContext: ModelContext?, uid: String, dataObjectSource: DataObjectSource?) : super(
        modelContext,
        uid,
        dataObjectSource
    ) {
    }

    constructor(contextBearer: DataObject? = null) : super(contextBearer) {

    }

    fun getCurrencySymbol(): String? {
        hydrateIfNeeded()
        return currencySymbol
    }

    fun getCurrencyCode(): String? {
        hydrateIfNeeded()
        return currencyCode
    }

    // Loads the colors with a filter whose regionCode holds this product's uid and with no sort.
    // The query runs only while the colors field is still null.
    fun getColors(): ArrayList<ProductColor> {
        if (colors == null) {
            val filter = DataObjectFilter()
            filter.regionCode = uid

            colors = ProductColor(this).queryList<ProductColor>(filter, null)
        }

        return colors as ArrayList<ProductColor>
    }

    /**
     * Get the [ProductColor]s that correspond to the given [filterContext].
     *
     * A result cached in the model context is returned when present, otherwise the
     * colors are queried and stored in that cache.
     *
     * @param filterContext to be used to obtain the product list
     * @return created or retrieved from cache [ProductColor]s
     */
    fun getColorsForContext(filterContext: FilterContext): List<ProductColor>? {
        val loadContext = context
        var productColors: List<ProductColor>? = null
        if (loadContext != null) {
            productColors = loadContext.getProductColors(filterContext, this)
        }

        // The branches are tried in a fixed priority: category, then search, then inventory mode,
        // then assortment. For example, a context that has both a category and a search string
        // uses only the category branch.
        if (productColors == null) {
            val assortmentUid = filterContext.assortmentUid
            val categoryUid = filterContext.productCategory
            val search = filterContext.search
            val inventoryMode = filterContext.storeInventoryMode

            if (categoryUid != null) {
                // From product category
                val categoryFilter = DataObjectFilter()
                categoryFilter.productCategoryUid = categoryUid
                categoryFilter.isApplyingUserFilters = true
                categoryFilter.regionCode = uid
                if (inventoryMode != null) {
                    categoryFilter.inventoryMode = inventoryMode
                }

                productColors = ProductColor(this).findAll<ProductColor>(categoryFilter)
            } else if (search != null) {
                // From search
                val searchFilter = DataObjectFilter()
                // When the context carries an attributes map, the search text is not sent. The
                // attribute list stored under this product's uid, if there is one, goes into a
                // Default ascending sort; otherwise a plain DataObjectSort is used.
                searchFilter.search = if (filterContext.attributes != null) null else search
                searchFilter.inventoryMode = inventoryMode
                searchFilter.regionCode = uid
                val attributeList = filterContext.attributes?.get(uid)
                val sort = attributeList?.let { DataObjectSort(
                    DataObjectSort.SortName.Default,
                    DataObjectSort.SortDirection.ASCENDING,
                    null,
                    it
                ) } ?: DataObjectSort()

                productColors = ProductColor(this).queryList<ProductColor>(searchFilter, sort)
            } else if (inventoryMode != null) {
                // In-store available filter
                val inventoryFilter = DataObjectFilter()
                inventoryFilter.inventoryMode = inventoryMode
                inventoryFilter.regionCode = uid
                // In this branch descriptionContains also receives the assortment uid, so the
                // inventory query is narrowed to the assortment whenever the context has one.
                inventoryFilter.descriptionContains = assortmentUid

                productColors = ProductColor(this).findAll<ProductColor>(inventoryFilter)
            } else if (assortmentUid != null) {
                // From assortment
                val assortmentFilter = DataObjectFilter()
                assortmentFilter.descriptionContains = assortmentUid
                assortmentFilter.regionCode = uid

                productColors = ProductColor(this).findAll<ProductColor>(assortmentFilter)
            } else {
                // A context with none of the four keys falls back to the unfiltered color list,
                // and that fallback result is not stored in the model context cache.
                Logger.e(TAG, "Unrecognized context: ${filterContext.filterString}")

                return getColors()
            }

            // Stores the result so later calls with the same filter context reuse it. This is
            // skipped when there is no model context.
            loadContext?.setProductColors(productColors, filterContext, this)
        }

        return productColors
    }

    fun getImageUrl(): String? {
        // Only the first color's first image URL is used. With no colors or no images, null is
        // passed to getResizedUrl and its result is returned.
        val color = CollectionUtil.firstOrNull(getColors())
        val imageUrl = color?.getImageUrls()?.firstOrNull()

        return ImageService.getInstance().getResizedUrl(imageUrl, getImageSize(), 80)
    }

    // Always asks for the size-limited variant of collectImageUrls.
    fun getImageUrls(color: ProductColor?): List<String> {
        return collectImageUrls(color, false)
    }

    // Full-size requests pass a null size to getResizedUrl, and the others pass the preloaded
    // product image size. URLs for which getResizedUrl returns null are dropped, and a null color
    // or an empty URL list yields an empty list.
    fun collectImageUrls(color: ProductColor?, isFullSize: Boolean): List<String> {
        val images = arrayListOf<String>()
        val imageUrls = color?.getImageUrls()

        if (imageUrls != null && CollectionUtil.isNotEmpty(imageUrls)) {
            imageUrls.forEach { url ->
                val photoUrl = when (isFullSize) {
                    true -> {
                        ImageService.getInstance().getResizedUrl(url, null, 80)
                    }
                    false -> {
                        ImageService.getInstance().getResizedUrl(url, getImageSize(), 80)
                    }
                }

                if (photoUrl != null) {
                    images.add(photoUrl)
                }
            }
        }

        return images
    }

    // The sale range is used only when onSale is true; false or null falls back to the list range.
    // For example, onSale null with list prices 20 and 30 formats the 20 to 30 list range.
    fun getFormattedPrice(): String? {
        val listPriceLow = getListPriceLow()
        val listPriceHigh = getListPriceHigh()
        val salePriceLow = getSalePriceLow()
        val salePriceHigh = getSalePriceHigh()
        val onSale = getOnSale()
        val currencyCode = getCurrencyCode()
        val currencySymbol = getCurrencySymbol()

        return if (onSale == true) {
            FormattingUtils.formatCurrencyRange(
                salePriceLow,
                salePriceHigh,
                currencyCode,
                currencySymbol)
        } else {
            FormattingUtils.formatCurrencyRange(
                listPriceLow,
                listPriceHigh,
                currencyCode,
                currencySymbol)
        }
    }

    // Unlike getFormattedPrice, this reads the fields directly after one hydrate and describes
    // only the high price. The sale wording also needs salePriceHigh to be set, so onSale true
    // with a null salePriceHigh falls through to the plain list price.
    fun getPriceDescription(): String {
        hydrateIfNeeded()
        return if (salePriceHigh != null && onSale == true) {
            val salePrice = FormattingUtils
                .formatCurrencyWithOptions(salePriceHigh,
                    currencyCode,
                    currencySymbol,
                    false)

            // Inserts the formatted sale price into the localised accessibility string resource,
            // using the device's default locale.
            String.format(
                Locale.getDefault(),
                Controller.instance.getString(R.string.product_accessibility_sale_price),
                salePrice
            )
        }
        else {
            FormattingUtils.formatCurrencyWithOptions(
                listPriceHigh,
                currencyCode,
                currencySymbol,
                false)
        }
    }

    // Does not hydrate. It returns null until updateReviewsFeed has run at least once.
    fun getReviewsFeed(): ProductReviewsFeed? {
        return reviewsFeed
    }

    // Queries by productUid, whereas colors and sizes put the uid in regionCode. The result is
    // cached in inseams after the first call.
    fun getInseams(): ArrayList<ProductInseam> {
        if (inseams == null) {
            val filter = DataObjectFilter()
            filter.productUid = uid

            inseams = ProductInseam(this).findAll<ProductInseam>(filter)
        }

        return inseams as ArrayList<ProductInseam>
    }

    fun isInseam(): Boolean {
        hydrateIfNeeded()
        // A missing flag, such as when no row was found or after update cleared it, reads as
        // false.
        return isInseam ?: false
    }

    fun getNonReturnable(): Boolean? {
        hydrateIfNeeded()
        return nonReturnable
    }

    fun getOnSale(): Boolean? {
        hydrateIfNeeded()
        return onSale
    }

    fun getListPriceHigh(): Currency? {
        hydrateIfNeeded()
        return listPriceHigh
    }

    fun getListPriceLow(): Currency? {
        hydrateIfNeeded()
        return listPriceLow
    }

    fun getName(): String? {
        hydrateIfNeeded()
        return name
    }

    fun getProductType(): ProductType {
        hydrateIfNeeded()
        // When no product row was found, productType stays null and this getter returns NORMAL.
        return productType ?: ProductType.NORMAL
    }

    fun getReviewAverageRating(): Double? {
        hydrateIfNeeded()
        return reviewAverageRating
    }

    fun getReviewCount(): Int? {
        hydrateIfNeeded()
        return reviewCount
    }

    fun getReviewUid(): String? {
        hydrateIfNeeded()
        return reviewUid
    }

    fun getSalePriceHigh(): Currency? {
        hydrateIfNeeded()
        return salePriceHigh
    }

    fun getSalePriceLow(): Currency? {
        hydrateIfNeeded()
        return salePriceLow
    }

    // Loads sizes with the product uid in regionCode and no sort, then caches them in sizes the
    // same way getColors does.
    fun getSizes(): ArrayList<ProductSize> {
        if (sizes == null) {
            val filter = DataObjectFilter()
            filter.regionCode = uid

            sizes = ProductSize(this).queryList<ProductSize>(filter, null)
        }

        return sizes as ArrayList<ProductSize>
    }

    // Assigns each argument that differs from the current value and clears the fields noted below.
    // It persists and notifies only if something changed, and it returns that flag. For example, a
    // second call with the same arguments as the first returns false and writes nothing, because
    // the cleared fields are already null and every other field already matches.
    fun update(
        name: String?,
        displayOrder: Int?,
        listPriceLow: Currency?,
        listPriceHigh: Currency?,
        unifiedId: String?,
        description: String?,
        nonReturnable: Boolean?,
        onSale: Boolean?,
        salePriceLow: Currency?,
        salePriceHigh: Currency?,
        productType: ProductType?,
        unifiedCategoryId: String?,
        inseamName: String?,
        isInseam: Boolean?,
        reviewCount: Int?,
        reviewAverageRating: Double?,
        reviewMaxRating: Int?,
        reviewUid: String?,
        callingContext: CallingContext?
    ): Boolean {
        // Hydrating first makes each comparison run against the stored values. Without it, the
        // unloaded fields would be null, and every non-null argument would count as a change.
        hydrateIfNeeded()
        var changed = false

        if (this.name != name) {
            this.name = name
            changed = true
        }
        if (this.displayOrder != displayOrder) {
            this.displayOrder = displayOrder
            changed = true
        }
        if (this.listPriceLow != listPriceLow) {
            this.listPriceLow = listPriceLow
            changed = true
        }
        if (this.listPriceHigh != listPriceHigh) {
            this.listPriceHigh = listPriceHigh
            changed = true
        }
        if (this.unifiedId != unifiedId) {
            this.unifiedId = unifiedId
            changed = true
        }
        // Description and non-returnable flag are always reset
        if (this.description != null) {
            this.description = null
            changed = true
        }
        if (this.nonReturnable != null) {
            this.nonReturnable = null
            changed = true
        }
        if (this.onSale != onSale) {
            this.onSale = onSale
            changed = true
        }
        if (this.salePriceLow != salePriceLow) {
            this.salePriceLow = salePriceLow
            changed = true
        }
        if (this.salePriceHigh != salePriceHigh) {
            this.salePriceHigh = salePriceHigh
            changed = true
        }
        if (this.productType != productType) {
            this.productType = productType
            changed = true
        }
        if (this.unifiedCategoryId != unifiedCategoryId) {
            this.unifiedCategoryId = unifiedCategoryId
            changed = true
        }
        // Inseam and review fields are always reset
        if (this.inseamName != null) {
            this.inseamName = null
            changed = true
        }
        if (this.isInseam != null) {
            this.isInseam = null
            changed = true
        }
        if (this.reviewCount != null) {
            this.reviewCount = null
            changed = true
        }
        if (this.reviewAverageRating != null) {
            this.reviewAverageRating = null
            changed = true
        }
        if (this.reviewMaxRating != null) {
            this.reviewMaxRating = null
            changed = true
        }
        if (this.reviewUid != null) {
            this.reviewUid = null
            changed = true
        }

        // The object is persisted before notifyStatus is called. When every value already matched,
        // nothing is written and nothing is announced.
        if (changed) {
            persist()
            DataObjectStatus.notifyStatus(this, callingContext)
        }

        return changed
    }

    fun getUnifiedId(): String? {
        hydrateIfNeeded()
        return unifiedId
    }

    // Copies the reviews and the total count into this product's own feed object, creating that
    // object on first use, so the caller's feed object itself is not stored. It always notifies
    // but never persists, because reviewsFeed has no column in the product table.
    fun updateReviewsFeed(reviewsFeed: ProductReviewsFeed, callingContext: CallingContext?) {
        if (this.reviewsFeed == null) {
            this.reviewsFeed = ProductReviewsFeed()
        }

        this.reviewsFeed?.setReviews(reviewsFeed.getReviews())
        this.reviewsFeed?.setTotalCount(reviewsFeed.getTotalCount())

        DataObjectStatus.notifyStatus(this, callingContext)
    }

    // This scope is the one saveOrDelete and queryResultSet pass when they ask the context for
    // databases.
    override val scope: DataObjectScope
        get() = DataObjectScope.Region

    // The order matters: queryResultSet treats the first entry, Static, as the primary database
    // and attaches Local to it.
    override val sources: List<DataObjectSource>
        get() = listOf(DataObjectSource.Static, DataObjectSource.Local)

    override val tableName: String get() {
        return "product"
    }

    // Looks only in the main schema of the given database, and returns true when a row with this
    // uid exists, whatever its other columns hold.
    override fun exists(db: SqliteDB, uid: String): Boolean {
        val query = "SELECT uid FROM main.product WHERE uid = ?"

        return db.queryString(query, uid) != null
    }

    override fun hydrate(): Boolean {
        // Returns false only when no database is available for this object. A uid with no matching
        // row still returns true and leaves every field as it was.
        val sqliteDB = context?.getDatabaseFor(this) ?: return false

        // Columns absent from the table are selected as the literal NULL, so the column positions
        // read below stay fixed. For example, unified_category_id is always index 16 whether the
        // column exists or not.
        val unifiedCategoryColumn =
            if (!sqliteDB.hasColumn("unified_category_id", "product")) {
                "NULL"
            } else {
                "unified_category_id"
            }

        val inseamNameColumn =
            if (!sqliteDB.hasColumn("inseam_name", "product")) {
                "NULL"
            } else {
                "inseam_name"
            }

        val isInseamColumn =
            if (!sqliteDB.hasColumn("is_inseam", "product")) {
                "NULL"
            } else {
                "is_inseam"
            }

        val query = "SELECT name, CAST(list_price_low AS NUMERIC) AS listPriceLow, CAST(list_price_high AS NUMERIC) AS listPriceHigh, unified_id AS unifiedId, description AS productDescription, non_returnable AS isNonReturnable, currency_code AS currencyCode, currency_symbol AS currencySymbol, on_sale AS isOnSale, CAST(sale_price_low AS NUMERIC) AS salePriceLow, CAST(sale_price_high AS NUMERIC) AS salePriceHigh, review_uid AS reviewUid, review_count AS reviewCount, review_average_rating AS reviewAverageRating, review_max_rating AS reviewMaxRating, product_type AS productType, " +
                unifiedCategoryColumn + ", " + inseamNameColumn + " , " + isInseamColumn +
                ", display_order FROM main." + "product" + " WHERE uid = ?"

        val resultSet = sqliteDB.query(query, uid)

        // Reads the values by position, so this order must match the SELECT list above; only the
        // first row is used.
        if (resultSet.next()) {
            name = resultSet.getString(0)
            listPriceLow = resultSet.getCurrency(1)
            listPriceHigh = resultSet.getCurrency(2)
            unifiedId = resultSet.getString(3)
            description = resultSet.getString(4)
            nonReturnable = resultSet.getBoolean(5)
            currencyCode = resultSet.getString(6)
            currencySymbol = resultSet.getString(7)
            onSale = resultSet.getBoolean(8)
            salePriceLow = resultSet.getCurrency(9)
            salePriceHigh = resultSet.getCurrency(10)
            reviewUid = resultSet.getString(11)
            reviewCount = resultSet.getInt(12)
            reviewAverageRating = resultSet.getDouble(13)
            reviewMaxRating = resultSet.getInt(14)
            // Maps the stored text to GIFT_CARD or SELF_CARE by comparing it with their value;
            // NULL or any other text becomes NORMAL.
            productType =
                when (resultSet.getString(15)) {
                    ProductType.GIFT_CARD.value -> {
                        ProductType.GIFT_CARD
                    }

                    ProductType.SELF_CARE.value -> {
                        ProductType.SELF_CARE
                    }

                    else -> {
                        ProductType.NORMAL
                    }
                }
            unifiedCategoryId = resultSet.getString(16)
            inseamName = resultSet.getString(17)
            isInseam = resultSet.getBoolean(18)
            displayOrder = resultSet.getInt(19)
        }

        resultSet.close()

        return true
    }

    // Hydrates first so that a save writes the full current row and not only the fields set since
    // loading. Writes always go to the Local database for this scope, and the method returns
    // silently when that database is unavailable.
    override fun saveOrDelete(delete: Boolean) {
        hydrateIfNeeded()
        val sqliteDB = context?.getDatabase(DataObjectSource.Local, scope) ?: return

        if (delete) {
            sqliteDB.execute("DELETE FROM main.product WHERE uid = ?", uid)
        } else {
            // REPLACE INTO overwrites any existing row that conflicts on a unique key, so saving
            // an existing product replaces its row instead of adding a second one.
            val query = "REPLACE INTO main." + "product" +
                    " (uid, unified_id, unified_category_id, name, description, non_returnable, list_price_low, list_price_high, on_sale, sale_price_low, sale_price_high, review_count, review_average_rating, review_max_rating, review_uid, product_type, is_inseam, currency_code, currency_symbol, display_order) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"

            // Values must stay in the same order as the column list: 20 entries, beginning with
            // uid and ending with display_order.
            val values = ArrayList<Any?>()
            values.add(uid)
            values.add(unifiedId)
            values.add(unifiedCategoryId)
            values.add(name)
            values.add(description)
            values.add(nonReturnable)
            values.add(listPriceLow)
            values.add(listPriceHigh)
            values.add(onSale)
            values.add(salePriceLow)
            values.add(salePriceHigh)
            values.add(reviewCount)
            values.add(reviewAverageRating)
            values.add(reviewMaxRating)
            values.add(reviewUid)
            // NORMAL is written as NULL, which lets queryResultSet's productType filter match it
            // with IS NULL and lets hydrate map it back to NORMAL.
            values.add(if (productType == ProductType.NORMAL) null else productType?.value)
            values.add(isInseam)
            values.add(currencyCode)
            values.add(currencySymbol)
            values.add(displayOrder)

            sqliteDB.execute(query, values)
        }
    }

    override fun create(
        modelContext: ModelContext?,
        uid: String,
        dataObjectSource: DataObjectSource?
    ): DataObject {
        return Product(modelContext, uid, dataObjectSource)
    }

    // Builds one SELECT per source, each returning p.uid followed by the sort expressions, and
    // combines them with UNION. Bound values are collected in whereValues in the same order as
    // their placeholders appear across all the SELECTs, followed by the LIMIT value. A missing
    // context or primary database gives an empty SqliteResultSet.
    override fun queryResultSet(
        filter: DataObjectFilter?,
        sort: DataObjectSort?
    ): SqliteResultSet {
        val queries = arrayListOf<String>()
        val whereValues = arrayListOf<Any?>()
        val values = arrayListOf<Any?>()
        val sources = sources
        // Only the first source is opened directly; every other source is attached to this primary
        // database in the loop below.
        val primarySource = sources.first()
        val scope = scope
        val loadContext = context ?: return SqliteResultSet()
        val primaryDB =
            loadContext.getDatabase(primarySource, scope) ?: return SqliteResultSet()
        val sortDescriptors = arrayListOf<DataObjectSort.SortDescriptor>()

        if (sort != null) {
            val direction = sort.direction
            // This alias supplies the display_order used for sorting. It is p by default, ppcl
            // when a category filter adds the category link join, and pap when descriptionContains
            // resolves to an assortment whose join is added below.
            var priorityPrefix = "p"

            if (filter != null) {
                if (filter.productCategoryUid != null) {
                    priorityPrefix = "ppcl"
                }

                filter.descriptionContains?.let {
                    // The assortment is resolved here only to choose the alias; the same lookup is
                    // repeated for each source below.
                    val assortment =
                        findByUid(ProductAssortment(this), filter.descriptionContains)
                    if (assortment != null) {
                        priorityPrefix = "pap"
                    }
                }
            }

            when (sort.name) {
                DataObjectSort.SortName.Default -> {
                    val orderArray = sort.orderArray
                    var mainQueryTail: String? = null
                    // mainQueryTail is only checked for emptiness below, and it is non-empty
                    // exactly when orderArray has entries.
                    if (orderArray?.isNotEmpty() == true) {
                        var whereQueryTail = StringBuilder()

                        for (ignored in orderArray) {
                            whereQueryTail.append(", p.uid=? ").append(DataObjectSort.SortDirection.DESCENDING.rawValue)
                        }

                        whereQueryTail = StringBuilder(whereQueryTail.toString().replace(", ".toRegex(), ""))

                        mainQueryTail = whereQueryTail.toString()
                    }

                    // Example: for orderArray [a, b], the sort starts with two p.uid=? DESC terms
                    // bound to a and then b. Rows whose uid is a come first, then b, then the rest
                    // by display_order, name and uid.
                    if (!TextUtils.isEmpty(mainQueryTail) && orderArray != null) {
                        // Listed uids come first, in the given order
                        for (uid in orderArray) {
                            sortDescriptors.add(DataObjectSort.SortDescriptor("p.uid=?", DataObjectSort.SortDirection.DESCENDING))
                            // These uids belong to placeholders in the SELECT list, so they are
                            // copied into whereValues once for every source SELECT below.
                            values.add(uid)
                        }

                        sortDescriptors.add(DataObjectSort
                            .SortDescriptor("$priorityPrefix.display_order", direction))
                        sortDescriptors.add(
                            DataObjectSort
                            .SortDescriptor("p.name_nocase", sort.direction))
                        sortDescriptors.add(DataObjectSort.SortDescriptor("p.uid"))
                    } else {

                        // Without listed uids, only display_order takes the requested direction;
                        // name and uid use SortDescriptor's default direction.
                        sortDescriptors.add(DataObjectSort.SortDescriptor("$priorityPrefix.display_order", sort.direction))
                        sortDescriptors.add(DataObjectSort.SortDescriptor("p.name_nocase"))
                        sortDescriptors.add(DataObjectSort.SortDescriptor("p.uid"))
                    }
                }
                DataObjectSort.SortName.Name -> {
                    sortDescriptors.add(DataObjectSort.SortDescriptor("p.name_nocase", sort.direction))
                    sortDescriptors.add(DataObjectSort.SortDescriptor("$priorityPrefix.display_order"))
                    sortDescriptors.add(DataObjectSort.SortDescriptor("p.uid"))
                }
                DataObjectSort.SortName.Price -> {
                    // Sorts by the low sale price where one is present, and by the low list price
                    // otherwise.
                    sortDescriptors.add(DataObjectSort.SortDescriptor("COALESCE(p.sale_price_low, p.list_price_low)", sort.direction))
                    sortDescriptors.add(DataObjectSort.SortDescriptor("$priorityPrefix.display_order"))
                    sortDescriptors.add(DataObjectSort.SortDescriptor("p.name_nocase"))
                    sortDescriptors.add(DataObjectSort.SortDescriptor("p.uid"))
                }
                else -> {
                    // An unsupported sort name leaves sortDescriptors empty, so the query gets no
                    // extra columns and no ORDER BY.
                    Logger.e(TAG, "$sort is not supported")
                }
            }
        }

        val sortDescriptorBuilder = StringBuilder()

        if (!sortDescriptors.isEmpty()) {
            for (sortDescriptor in sortDescriptors) {
                // Each descriptor becomes an extra selected column after p.uid, for example ",
                // ppcl.display_order, p.name_nocase, p.uid". ORDER BY later refers to these
                // columns by their position.
                sortDescriptorBuilder.append(", ").append(sortDescriptor.value)
            }
        }

        for (source in sources) {
            val name: String

            // A secondary source must be attached to the primary database before it can be queried
            // alongside it. A source whose database is missing or fails to attach is skipped, and
            // the primary database is addressed as main.
            if (primarySource !== source) {
                val attachDB = loadContext.getDatabase(source, scope)

                if (attachDB == null || !primaryDB.attach(attachDB)) {
                    continue
                }

                name = attachDB.alias
            } else {
                name = "main"
            }

            val select = "SELECT DISTINCT p.uid$sortDescriptorBuilder FROM $name.product AS p"
            // Appended once per SELECT because every SELECT repeats the sort placeholders in its
            // column list.
            whereValues.addAll(values)

            var joinQueryTail: String
            var whereQueryTail: String

            if (filter != null) {
                if (filter.productCategoryUid != null) {
                    // Category handling: products of the category and its descendants via the closure table
                    joinQueryTail = "" + " INNER JOIN main.product_product_category_link AS ppcl ON ppcl.product_uid = p.uid"

                    joinQueryTail = "$joinQueryTail INNER JOIN main.product_category_closure AS pcc ON pcc.child_uid = ppcl.product_category_uid AND pcc.parent_uid = ?"

                    // The parent uid is bound right away, before any filter join values, which
                    // keeps the bind order equal to the order of the text.
                    whereValues.add(filter.productCategoryUid)

                    if (filter.isApplyingUserFilters != null) {
                        if (filter.isApplyingUserFilters == true) {
                            // Narrow the result by the filters the user selected for this category
                            val productCategoryUid = filter.productCategoryUid
                            val selectionFilter = DataObjectFilter()

                            if (productCategoryUid != null) {
                                selectionFilter.productCategoryUid = productCategoryUid

                            }

                            // Collects the distinct filter types the user selected for this
                            // category. Duplicates collapse in the HashSet, so each type adds at
                            // most one join.
                            val selectedCategoryFilters = SelectedProductCategoryFilter(this).findAll<SelectedProductCategoryFilter>(selectionFilter)
                            val filterTypes = HashSet<ProductCategoryFilterType>()

                            for (selectedCategoryFilter in selectedCategoryFilters) {
                                val selectedCategory = selectedCategoryFilter.getProductCategoryFilter()
                                val filterType = selectedCategory?.type

                                if (filterType != null) {
                                    filterTypes.add(filterType)
                                }
                            }

                            // Join for each selected filter type
                            if (!filterTypes.isEmpty()) {
                                val selectedCategoryFilter = SelectedProductCategoryFilter(null)
                                val localDB = loadContext.localRegionDB
                                val regionDB = loadContext.regionDB

                                // The selected filters live in the local region database, so that
                                // database is attached to the region database and its table is
                                // addressed through the alias. A missing database or a failed
                                // attach ends the query with an empty result.
                                val selectedFilterCategoryName: String? =
                                    if (localDB != null && regionDB != null) {
                                        if (regionDB.attach(localDB)) {
                                            localDB.alias + ".selected_product_category_filter"
                                        } else {
                                            null
                                        }
                                    } else {
                                        Logger.w(TAG, "LocalDB or RegionDB database is null")
                                        null
                                    }

                                if (selectedFilterCategoryName == null) {
                                    return SqliteResultSet()
                                }

                                val filterParam = filter.productCategoryUid

                                // Each type's join text and its bound values are appended
                                // together, so the HashSet's iteration order cannot put
                                // placeholders and values out of step.
                                val arrayList = ArrayList<String>()
                                if (!filterTypes.isEmpty()) {
                                    for (type in filterTypes) {
                                        // The cases are chosen by the enum's ordinal, so they
                                        // follow the declaration order of
                                        // ProductCategoryFilterType. An ordinal above 3 adds no
                                        // join.
                                        when (type.ordinal) {
                                            0 -> {
                                                // Bra support
                                                val productSkuTableName = "ps_" + type.value
                                                val filterTableName = "pcf_" + type.value

                                                arrayList.add(" JOIN " + name + ".product_sku AS " + productSkuTableName + " ON p.uid = " +
                                                        productSkuTableName + ".product_uid INNER JOIN " + name + ".product_bra_support AS bs ON " +
                                                        productSkuTableName + ".product_uid = bs.product_uid INNER JOIN " + name + ".sku AS s ON " +
                                                        productSkuTableName + ".sku_uid = s.uid AND bs.name_nocase IN (SELECT uft.value_uid FROM " +
                                                        selectedFilterCategoryName + " AS uft JOIN main.product_category_filter AS " +
                                                        filterTableName + " ON " + filterTableName + ".uid = uft.filter_uid AND " +
                                                        filterTableName + ".type = ? INNER JOIN main.product_category_product_category_filter_link AS pcpcfl ON uft.filter_uid = pcpcfl.product_category_filter_uid AND pcpcfl.product_category_uid = ?)")

                                                whereValues.add(type.value)
                                                whereValues.add(filterParam)
                                            }
                                            1 -> {
                                                // Product category
                                                val filterTableName = "pcf_" + type.value

                                                arrayList.add(" INNER JOIN main.product_product_category_link AS ppclc_filter ON p.uid = ppclc_filter.product_uid AND ppclc_filter.product_category_uid IN (SELECT uft.value_uid FROM " +
                                                        selectedFilterCategoryName + " AS uft JOIN main.product_category_filter AS " +
                                                        filterTableName + " ON " + filterTableName + ".uid = uft.filter_uid AND " +
                                                        filterTableName + ".type = ? INNER JOIN main.product_category_product_category_filter_link AS pcpcfl ON uft.filter_uid = pcpcfl.product_category_filter_uid AND pcpcfl.product_category_uid = ?)")

                                                whereValues.add(type.value)
                                                whereValues.add(filterParam)
                                            }
                                            2 -> {
                                                // Product features
                                                val productSkuTableName = "ps_" + type.value
                                                val filterTableName = "pcf_" + type.value

                                                arrayList.add(" JOIN " + name + ".product_sku AS " + productSkuTableName + " ON p.uid = " +
                                                        productSkuTableName + ".product_uid JOIN main.product_style_product_feature AS pspf ON " +
                                                        productSkuTableName + ".product_style_uid = pspf.product_style_uid INNER JOIN main.product_feature AS pf ON pspf.product_feature_uid = pf.uid AND pf.name_nocase IN (SELECT uft.value_uid FROM " +
                                                        selectedFilterCategoryName + " AS uft JOIN main.product_category_filter AS " +
                                                        filterTableName + " ON " + filterTableName + ".uid = uft.filter_uid AND " +
                                                        filterTableName + ".type = ? INNER JOIN main.product_category_product_category_filter_link AS pcpcfl ON uft.filter_uid = pcpcfl.product_category_filter_uid AND pcpcfl.product_category_uid = ?)")

                                                whereValues.add(type.value)
                                                whereValues.add(filterParam)
                                            }
                                            3 -> {
                                                // Size, ignoring spaces and only skus in stock online
                                                val productSkuTableName = "ps_" + type.value
                                                val filterTableName = "pcf_" + type.value

                                                arrayList.add(" JOIN " + name + ".product_sku AS " + productSkuTableName + " ON p.uid = " +
                                                        productSkuTableName + ".product_uid INNER JOIN " + name + ".product_size AS size ON " +
                                                        productSkuTableName + ".product_size_uid = size.uid INNER JOIN " + name + ".sku AS s ON " +
                                                        productSkuTableName + ".sku_uid = s.uid AND REPLACE(size.name_nocase, ?, ?) IN (SELECT LOWER(REPLACE(uft.value_uid, ?, ?)) FROM " +
                                                        selectedFilterCategoryName + " AS uft JOIN main.product_category_filter AS " +
                                                        filterTableName + " ON " + filterTableName + ".uid = uft.filter_uid AND " +
                                                        filterTableName + ".type = ? INNER JOIN main.product_category_product_category_filter_link AS pcpcfl ON uft.filter_uid = pcpcfl.product_category_filter_uid AND pcpcfl.product_category_uid = ?) " +
                                                        " AND NOT s.is_out_of_stock_online ")

                                                // These four values remove spaces on both sides of
                                                // the comparison. For example, a selected value "X
                                                // Large" becomes "xlarge" and matches a size whose
                                                // name_nocase is "x large".
                                                whereValues.add(" ")
                                                whereValues.add("")
                                                whereValues.add(" ")
                                                whereValues.add("")
                                                whereValues.add(type.value)
                                                whereValues.add(filterParam)
                                            }
                                        }
                                    }
                                }

                                // The per-type joins are concatenated with no separator, because
                                // each fragment starts with its own leading space.
                                joinQueryTail = joinQueryTail + StringUtil.join(arrayList, "")
                            }
                        }
                    }
                } else {
                    // Without a category there are no joins yet; the later filters append to this
                    // empty tail.
                    joinQueryTail = ""
                }

                val descriptionContains = filter.descriptionContains

                // The lookup runs even when descriptionContains is null, but the branch below
                // needs both a value and a found assortment.
                val assortment = findByUid(ProductAssortment(this), descriptionContains)
                var wherePrefix = " WHERE"

                if (descriptionContains != null && assortment != null) {
                    // Assortment handling
                    val attachDB = assortment.context?.getDatabaseFor(assortment)
                    val assortmentProduct = ProductAssortmentProduct(null)

                    // When the assortment comes from the same source as this SELECT, its table is
                    // addressed through that source's schema name. Otherwise attachedColumn
                    // returns a qualified name in the assortment's database, and without either no
                    // assortment condition is added.
                    val attachedTable: String? = if (source === assortment.source) {
                        "$name.product_assortment_product"
                    } else if (attachDB != null) {
                        primaryDB.attachedColumn("product_assortment_product", attachDB)
                    } else {
                        null
                    }

                    if (attachedTable != null) {
                        joinQueryTail = "$joinQueryTail JOIN $attachedTable AS pap ON pap.product_uid = p.uid"

                        // This is the only place that starts the tail with WHERE unconditionally.
                        // Every later condition checks whether whereQueryTail is empty to choose
                        // between AND and WHERE.
                        whereQueryTail = "" + " WHERE" + " pap.product_assortment_uid = ?"
                        whereValues.add(descriptionContains)
                    } else {
                        whereQueryTail = ""
                    }
                } else {
                    whereQueryTail = ""
                }

                // Select the appropriate inventory table and column based on Config
                val inventoryTable = if (Config.instance.isEisStoreInventoryEnabled) {
                    "sku_store_inventory"
                } else {
                    "store_sku_inventory"
                }

                val skuColumn = if (Config.instance.isEisStoreInventoryEnabled) {
                    "uid"
                }
                else {
                    "sku_uid"
                }

                val inventoryMode = filter.inventoryMode
                // Inventory conditions apply only when a store is selected; otherwise
                // inventoryMode is ignored.
                if (inventoryMode != null && SelectedStoreService.getInstance().storeId != null) {
                    // Filter by in-store availability
                    when (inventoryMode.ordinal) {
                        0, 4 -> {
                            joinQueryTail = "$joinQueryTail JOIN $name.product_color AS pc ON p.uid = pc.product_uid"

                            // The inventory table is resolved in the store database. If it cannot
                            // be resolved, the whole query returns an empty result.
                            val inventoryName = primaryDB.attachedColumn(inventoryTable, loadContext.storeDB)
                                    ?: return SqliteResultSet()

                            whereQueryTail = whereQueryTail + (if (whereQueryTail.isNotEmpty()) " AND" else " WHERE") +
                                    " pc.uid IN (SELECT DISTINCT(pc.uid) FROM " + name + ".product_color AS pc JOIN " + name +
                                    ".product_sku AS ps ON pc.uid = ps.product_color_uid INNER JOIN " + inventoryName +
                                    " AS ssi ON ssi." + skuColumn + " = ps.sku_uid WHERE ssi.quantity > 0)"
                        }
                        1 -> {
                            joinQueryTail = "$joinQueryTail JOIN $name.product_color AS pc ON p.uid = pc.product_uid"

                            val inventoryName = primaryDB.attachedColumn(inventoryTable, loadContext.storeDB)
                                    ?: return SqliteResultSet()

                            whereQueryTail = whereQueryTail + (if (whereQueryTail.isNotEmpty()) " AND" else " WHERE") +
                                    " pc.uid NOT IN (SELECT DISTINCT(pc.uid) FROM " + name + ".product_color AS pc JOIN " + name +
                                    ".product_sku AS ps ON pc.uid = ps.product_color_uid INNER JOIN " + inventoryName +
                                    " AS ssi ON ssi." + skuColumn + " = ps.sku_uid WHERE ssi.quantity > 0)"
                        }
                        2 -> {
                            joinQueryTail = "$joinQueryTail JOIN $name.product_color AS pc ON p.uid = pc.product_uid"
                        }
                    }
                }

                if (filter.mediaUrl != null) {
                    // Filter by (at least one) sku
                    joinQueryTail = "$joinQueryTail JOIN $name.product_sku AS ps ON ps.product_uid = p.uid"
                    // The mediaUrl value is compared for equality with ps.sku_uid.
                    whereQueryTail = whereQueryTail + (if (whereQueryTail.isNotEmpty()) " AND" else " WHERE") + " ps.sku_uid = ?"
                    whereValues.add(filter.mediaUrl)
                }

                if (filter.productType != null) {
                    val prefix = whereQueryTail + (if (whereQueryTail.isNotEmpty()) " AND" else " WHERE")
                    // NORMAL matches rows whose product_type is NULL, which mirrors how
                    // saveOrDelete stores it; other types compare with their stored value.
                    if (filter.productType === ProductType.NORMAL) {
                        whereQueryTail = "$prefix p.product_type is NULL"

                    } else {
                        whereQueryTail = "$prefix p.product_type = ?"
                        whereValues.add(filter.productType!!.value)
                    }
                }

                if (filter.hasCurrency != null) {
                    val prefix = if (whereQueryTail.isNotEmpty()) " AND" else " WHERE"
                    // True keeps products with both currency code and symbol set, and false keeps
                    // those with both NULL. No value is bound for this condition.
                    val operator = if (filter.hasCurrency == true) "is not" else "is"
                    val emptyValueWithOperator = "$prefix p.currency_code $operator NULL AND p.currency_symbol $operator NULL"
                    whereQueryTail = whereQueryTail + emptyValueWithOperator

                }

                if (filter.search != null) {
                    // Search by product name, sku or color name
                    joinQueryTail = "$joinQueryTail JOIN $name.product_sku AS ps ON ps.product_uid = p.uid"
                    joinQueryTail = "$joinQueryTail JOIN $name.product_color AS pc ON pc.product_uid = ps.product_uid AND pc.uid = ps.product_color_uid"
                    whereQueryTail = whereQueryTail + (if (whereQueryTail.isNotEmpty()) " AND" else " WHERE") +
                            " (p.name_nocase LIKE ? OR ps.sku_uid = ? OR pc.name_nocase LIKE ?)"
                    // The search text is lowercased with the default locale. The name and the
                    // color name use substring LIKE, while the sku must equal the whole text; for
                    // example, "Red" matches names containing "red" or a sku_uid equal to "red".
                    whereValues.add("%" + filter.search!!.lowercase(Locale.getDefault()) + "%")
                    whereValues.add(filter.search!!.lowercase(Locale.getDefault()))
                    whereValues.add("%" + filter.search!!.lowercase(Locale.getDefault()) + "%")
                }

                if (filter.keywords != null) {
                    // Filter by a list of uids
                    if (whereQueryTail.isNotEmpty()) {
                        wherePrefix = " AND"
                    }

                    // Builds one ? per entry; for example, three keywords give "p.uid IN (?,?,?)".
                    // The uids are then bound in the same order.
                    val placeholders = Array(filter.keywords!!.size) { "" }
                    Arrays.fill(placeholders, "?")

                    whereQueryTail = whereQueryTail + wherePrefix + " p.uid IN (" + StringUtil.joinArray(placeholders, ",") + ")"
                    whereValues.addAll(filter.keywords!!)
                }
            } else {
                joinQueryTail = ""
                whereQueryTail = ""
            }

            // The join tail always precedes the where tail in the SQL text, so bound values for
            // joins must have been added before those for where conditions.
            queries.add(select + joinQueryTail + whereQueryTail)
        }

        val sortStringBuilder = StringBuilder()

        // Sort columns follow the uid column, so numbering starts at 2
        for (number in 2..sortDescriptors.size + 1) {
            // For example, three descriptors produce "2 d1, 3 d2, 4 d3", where each d is that
            // descriptor's direction.
            sortStringBuilder.append(number).append(" ").append(sortDescriptors[number - 2].direction.rawValue)

            if (number < sortDescriptors.size + 1) {
                sortStringBuilder.append(", ")
            }
        }

        val sortString = sortStringBuilder.toString()
        // ORDER BY is applied once to the whole UNION, which is why it uses column positions that
        // every SELECT shares.
        var suffix = if (sortString.isNotEmpty()) " ORDER BY $sortString" else sortString

        if (filter?.journeyStep != null) {
            // journeyStep is bound last, as the LIMIT count, after all the SELECT values.
            suffix += " LIMIT ?"
            whereValues.add(filter.journeyStep)
        }

        return primaryDB.query(
            StringUtil.join(queries, " UNION ") + suffix,
            whereValues)
    }

    companion object {
        /**
         * Copies the preloaded product image size into a new Size; every size-limited image URL in
         * this class is resized to it.
         */
        fun getImageSize(): Size {
            val imageSize = ProductFragment.preloadedProductImageSize()

            return Size(imageSize.width, imageSize.height)
        }
    }
}
