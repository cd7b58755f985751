/*
 * Lists the default view holder factories and builds a registry from them. defaultFactories keys
 * each entry by the factory's type. createDefaultRegistry copies that map into a new HashMap, so
 * changes to one registry leave the shared defaults and other registries untouched.
 */
@file:JvmName("TileFactoryRegistryKt")

package com.veldevan.shop.ui.view.tile

import com.veldevan.shop.R
import com.veldevan.shop.model.TileType
import com.veldevan.shop.ui.adapter.ViewHolderFactory

/**
 * Container, page, grid and marker types get DummyViewHolder factories. Some other factories take
 * a TileType, some its ordinal, and some no argument. Adding a type here gives it a view holder
 * only; its action still needs an entry in createRegistry.
 */
val factories: List<ViewHolderFactory<*>> = listOf<ViewHolderFactory<*>>(
    DebugTileViewHolder.createViewHolderFactory(),
    DummyViewHolder.createViewHolderFactory(TileType.Container),
    DummyViewHolder.createViewHolderFactory(TileType.Page),
    DummyViewHolder.createViewHolderFactory(TileType.Accordion),
    DummyViewHolder.createViewHolderFactory(TileType.IconCardCollection),
    DummyViewHolder.createViewHolderFactory(TileType.AppSelectOneSubComponentSelectByDate),
    DummyViewHolder.createViewHolderFactory(TileType.AppSelectOneSubcomponentSelectFirst),
    DummyViewHolder.createViewHolderFactory(TileType.InternalContentMarker),
    DummyViewHolder.createViewHolderFactory(TileType.InternalTimerContentMarker),
    TitleViewHolder.createViewHolderFactory(),
    BodyViewHolderFactory(),
    ButtonViewHolder.createViewHolderFactory(TileType.ButtonBar, R.layout.view_tile_card, false),
    ButtonViewHolder.createViewHolderFactory(TileType.Button, R.layout.view_tile_card, false),
    ButtonViewHolder.createViewHolderFactory(TileType.ButtonTransparent, R.layout.view_tile_button_transparent, true),
    ButtonViewHolder.createViewHolderFactory(TileType.InternalButton, R.layout.view_tile_button_compact, true),
    ImageViewHolder.createViewHolderFactory(),
    VideoViewHolderFactory(),
    SpacerViewHolder.createViewHolderFactory(),
    TabBarViewHolderFactory(TileType.TabBar.ordinal),
    TabBarViewHolderFactory(TileType.TabBarFilter.ordinal),
    DummyViewHolder.createViewHolderFactory(TileType.MenuTable),
    MenuTableEntryViewHolderFactory(TileType.MenuItemRow.ordinal),
    CardViewHolder.createViewHolderFactory(TileType.Campaign),
    CardViewHolder.createViewHolderFactory(TileType.CampaignCompact),
    CardViewHolder.createViewHolderFactory(TileType.CampaignLarge),
    CardViewHolder.createViewHolderFactory(TileType.Card),
    ProductCategoryViewHolder.createViewHolderFactory(TileType.ProductCategoryCard.ordinal),
    CarouselViewHolder.createViewHolderFactory(TileType.Carousel),
    CarouselViewHolder.createViewHolderFactory(TileType.CarouselPortraitCardLarge),
    CarouselViewHolder.createViewHolderFactory(TileType.CarouselPortraitCardSmall),
    DummyViewHolder.createViewHolderFactory(TileType.Grid),
    GridViewHolder.createViewHolderFactory(TileType.GridCtaInline.ordinal),
    GridRowViewHolder.createViewHolderFactory(),
    ProductCardViewHolder.createViewHolderFactory(TileType.ProductCard.ordinal),
    CountdownViewHolder.createViewHolderFactory(),
)

/**
 * The debug flag is read from Config when the registry is constructed, and reset must be called to
 * pick up a later change.
 */
fun createDefaultRegistry(): ITileFactoryRegistry = TileFactoryRegistry(HashMap(TileFactoryRegistry.defaultFactories))
