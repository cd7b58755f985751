/*
 * A tile that also serves keyed values through CacheProvider.
 */
package com.veldevan.shop.ui.view.tile

import com.veldevan.shop.model.ITile

interface CachingTile : CacheProvider, ITile
