/*
 * Tile model that keeps its transformer context and passes its click callback on to
 * TileModelHolder.
 */
package com.veldevan.shop.ui.view.tile

import com.veldevan.shop.model.ITile
import com.veldevan.shop.ui.adapter.ModelViewHolder

internal class CardModelHolder(val transformerContext: TileToModelHolderTransformerContext,
                      tile: ITile,
                      tileCallback: (ModelViewHolder<TileModelHolder>, TileModelHolder) -> Unit) : TileModelHolder(tile, tileCallback)
