/*
 * Maps the raw tile_type strings of tile rows to enum kinds and groups the kinds into fixed sets
 * that the layout code asks about. Each constant carries its raw type, and value, rawValue and
 * typeId all return that same string. The companion builds one map keyed by type and variant when
 * the class loads. get and its aliases look rows up in that map, while fromRawValue and parse scan
 * the constants in declaration order. The grouping functions build a new list on each call.
 */
package com.veldevan.shop.model

/**
 * The kinds of tile the tile code lays out. [tileType] is the raw type a tile row carries in its
 * tile_type column (the constant's name starting in lower case, e.g. "carouselPortraitCardLarge"),
 * and [variant] the value of its variant column, when a kind is told apart by it. The Internal
 * kinds are made by the app itself and never come from the content.
 */
enum class TileType(val tileType: String, val variant: String? = null) {
    /**
     * No constant passes a variant, so every kind has a null variant and the companion's map holds
     * each raw type once, under a null variant.
     */
    Accordion("accordion"),
    ActionCard("actionCard"),
    /**
     * Raw types are matched case-sensitively, so this kind's capital C in SubComponent must appear
     * the same way in the content, unlike the two Subcomponent kinds below.
     */
    AppSelectOneSubComponentSelectByDate("appSelectOneSubComponentSelectByDate"),
    AppSelectOneSubcomponentSelectFirst("appSelectOneSubcomponentSelectFirst"),
    AppSelectOneSubcomponentSelectRandom("appSelectOneSubcomponentSelectRandom"),
    Button("button"),
    ButtonBar("buttonBar"),
    ButtonTransparent("buttonTransparent"),
    Campaign("campaign"),
    CampaignCompact("campaignCompact"),
    CampaignLarge("campaignLarge"),
    CampaignLargest("campaignLargest"),
    Card("card"),
    Carousel("carousel"),
    CarouselLandscapeCardLarge("carouselLandscapeCardLarge"),
    CarouselPortraitCardLarge("carouselPortraitCardLarge"),
    CarouselPortraitCardLargeShort("carouselPortraitCardLargeShort"),
    CarouselPortraitCardLarger("carouselPortraitCardLarger"),
    CarouselPortraitCardLargerPrimary("carouselPortraitCardLargerPrimary"),
    CarouselPortraitCardLargerSecondary("carouselPortraitCardLargerSecondary"),
    CarouselPortraitCardMedium("carouselPortraitCardMedium"),
    CarouselPortraitCardSmall("carouselPortraitCardSmall"),
    CarouselPortraitCardSmallTall("carouselPortraitCardSmallTall"),
    CmsImage("cmsImage"),
    CmsNumberedList("cmsNumberedList"),
    CmsRichTextBody("cmsRichTextBody"),
    CmsStory("cmsStory"),
    CmsStoryBody("cmsStoryBody"),
    CmsStoryHeader("cmsStoryHeader"),
    CmsStoryInfoCard("cmsStoryInfoCard"),
    CmsStoryParent("cmsStoryParent"),
    CmsStoryProductCarousel("cmsStoryProductCarousel"),
    CmsStoryPublishedDate("cmsStoryPublishedDate"),
    CmsStoryRelatedStories("cmsStoryRelatedStories"),
    CmsStoryRelatedStoriesHeader("cmsStoryRelatedStoriesHeader"),
    CmsStoryShare("cmsStoryShare"),
    CmsStoryTitledCollection("cmsStoryTitledCollection"),
    CmsStoryVideo("cmsStoryVideo"),
    CmsStoryVideoCollection("cmsStoryVideoCollection"),
    /**
     * Container is in containerTypes and is also the only kind in invisibleContainerTypes.
     */
    Container("container"),
    ControllableVideoCard("controllableVideoCard"),
    Countdown("countdown"),
    FootwearShoeSelector("footwearShoeSelector"),
    FullPageCarousel("fullPageCarousel"),
    GiftGuideTabBar("giftGuideTabBar"),
    Grid("grid"),
    GridCtaInline("gridCtaInline"),
    IconCardCollection("iconCardCollection"),
    InfoCard("infoCard"),
    InfoCardCompact("infoCardCompact"),
    InfoCardFull("infoCardFull"),
    InfoCardLandscape("infoCardLandscape"),
    /**
     * getHiddenTypes picks kinds by the Internal prefix of the constant's name, so these ten kinds
     * are hidden, and any new constant named that way joins them with no other change.
     */
    InternalBody("internalBody"),
    InternalButton("internalButton"),
    InternalContentMarker("internalContentMarker"),
    InternalDebug("internalDebug"),
    InternalGridRow("internalGridRow"),
    InternalImage("internalImage"),
    InternalSpacer("internalSpacer"),
    InternalTimerContentMarker("internalTimerContentMarker"),
    InternalTitle("internalTitle"),
    InternalVideo("internalVideo"),
    LandscapeHeroInfoCard("landscapeHeroInfoCard"),
    MenuItemRow("menuItemRow"),
    MenuTable("menuTable"),
    Page("page"),
    PortraitCarouselCard("portraitCarouselCard"),
    PortraitHeroCard("portraitHeroCard"),
    PortraitHeroInfoCard("portraitHeroInfoCard"),
    ProductCard("productCard"),
    ProductCarousel("productCarousel"),
    ProductCategoryCard("productCategoryCard"),
    ProductCategoryList("productCategoryList"),
    SweatlifePost("sweatlifePost"),
    Tab("tab"),
    TabBar("tabBar"),
    /**
     * The order of the constants is the order of values(), which fromRawValue scans and which
     * unimplementedTypes and getHiddenTypes keep in their results.
     */
    TabBarFilter("tabBarFilter");

    /** The raw type as stored in the tile_type column. */
    val value: String get() = tileType

    /** Same as [value]; the legacy home and story tiles store it in their style column. */
    val rawValue: String get() = tileType

    /** The raw type a tile row of this kind carries, as TileTree tiles take it. */
    fun typeId(): String = tileType

    /** The constant's name in words, e.g. "Carousel Portrait Card Large". */
    val displayName: String get() = name.replace(Regex("(?<=[a-z])(?=[A-Z])"), " ")

    /** Collections whose title shows above their children. */
    val canHaveHeaderText: Boolean get() = this in headerTextTypes

    /** A tile type and variant as they stand in a tile row. */
    data class TileTypeVariantPair(val tilePrototypeId: String, val variant: String?)

    companion object {
        /**
         * Backs canHaveHeaderText, and a set gives a constant-time membership test. A kind not
         * listed here, such as Container or Page, reports false.
         */
        private val headerTextTypes = setOf(
            Carousel, CarouselLandscapeCardLarge, CarouselPortraitCardLarge, CarouselPortraitCardLargeShort,
            CarouselPortraitCardLarger, CarouselPortraitCardLargerPrimary, CarouselPortraitCardLargerSecondary,
            CarouselPortraitCardMedium, CarouselPortraitCardSmall, CarouselPortraitCardSmallTall, Grid, GridCtaInline,
            IconCardCollection, ProductCarousel, CmsStoryProductCarousel, CmsStoryTitledCollection,
            CmsStoryVideoCollection, CmsStoryRelatedStories
        )

        /** Every kind keyed by its type and variant. */
        private val pairs: Map<TileTypeVariantPair, TileType> =
            values().associateBy { TileTypeVariantPair(it.tileType, it.variant) }

        /**
         * The kind of a tile row: its type and variant, else its type alone. Null for a type the
         * app does not know.
         */
        @JvmStatic
        fun get(rawType: String?, variant: String?): TileType? {
            // A row with no type has no kind, whatever its variant.
            if (rawType == null) {
                return null
            }
            // The exact pair is tried first, then the type with a null variant. Since every kind's
            // variant is null, get("carousel", "wide") misses on the first lookup and returns
            // Carousel on the second, while get("Carousel", null) returns null because matching
            // keeps case.
            return pairs[TileTypeVariantPair(rawType, variant)] ?: pairs[TileTypeVariantPair(rawType, null)]
        }

        /**
         * Returns the same result as get, under this name.
         */
        @JvmStatic
        fun fromRawType(rawType: String?, variant: String?): TileType? = get(rawType, variant)

        /**
         * Returns the same result as get, under this name.
         */
        @JvmStatic
        fun findTileType(rawType: String?, variant: String?): TileType? = get(rawType, variant)

        /** The kind with the given raw value, or null. */
        @JvmStatic
        fun fromRawValue(value: String?): TileType? = values().firstOrNull { it.rawValue == value }

        /** As [fromRawValue], ignoring surrounding blanks. */
        @JvmStatic
        fun parse(value: String?): TileType? = fromRawValue(value?.trim())

        /** The type and variant pairs of every kind whose raw type is the given one. */
        @JvmStatic
        fun tileTypeVariantPairs(tilePrototypeId: String): List<TileTypeVariantPair> =
            pairs.filter { it.value.tileType == tilePrototypeId }.map { it.key }

        /** Kinds the legacy tile list (TileAdapter) has no view for. */
        @JvmStatic
        fun unimplementedTypes(): List<TileType> = values().filter {
            // A kind is in the result unless it is listed here, so Grid, Tab and every Internal
            // kind count as unimplemented, while Carousel does not. This list is built anew for
            // each constant tested.
            it !in listOf(
                Carousel, CarouselPortraitCardSmall, CarouselPortraitCardMedium, CarouselPortraitCardLarge,
                Campaign, CampaignCompact, CampaignLarge, CampaignLargest, LandscapeHeroInfoCard,
                ControllableVideoCard, ActionCard, InfoCard, InfoCardCompact, InfoCardFull, InfoCardLandscape,
                FullPageCarousel, PortraitHeroInfoCard, PortraitHeroCard, PortraitCarouselCard, ProductCarousel,
                ProductCategoryCard, ProductCategoryList
            )
        }

        /**
         * Returns the same list as unimplementedTypes.
         */
        @JvmStatic
        fun getUnimplemented(): List<TileType> = unimplementedTypes()

        /** Kinds that only hold other tiles. */
        @JvmStatic
        fun containerTypes(): List<TileType> = listOf(
            Container, Page, Accordion, IconCardCollection, AppSelectOneSubComponentSelectByDate,
            AppSelectOneSubcomponentSelectFirst, AppSelectOneSubcomponentSelectRandom, MenuTable, Grid
        )

        /** Containers that show nothing of their own: their children take their place. */
        @JvmStatic
        fun invisibleContainerTypes(): List<TileType> = listOf(Container)

        /** Markers the app puts around content it shows for a time or a choice. */
        @JvmStatic
        fun contentMarkerTypes(): List<TileType> = listOf(InternalContentMarker, InternalTimerContentMarker)

        /** Kinds the app makes itself; content never lists them. */
        @JvmStatic
        fun getHiddenTypes(): List<TileType> = values().filter { it.name.startsWith("Internal") }

        /** Navigation kinds that a category page does not show. */
        @JvmStatic
        fun getNonCategoryTypes(): List<TileType> =
            listOf(Page, Tab, TabBar, TabBarFilter, GiftGuideTabBar, MenuTable, MenuItemRow)

        /** Kinds the home screen shows only when they have children. */
        @JvmStatic
        fun getOnlyForHomeScreen(): List<TileType> = listOf(
            Carousel, CarouselPortraitCardSmall, CarouselPortraitCardMedium, CarouselPortraitCardLarge,
            ProductCategoryList
        )
    }
}
