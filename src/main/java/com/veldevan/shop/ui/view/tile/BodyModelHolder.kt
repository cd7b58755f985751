/*
 * Model for a body tile that carries an interpolator and a rich-text flag, and reports
 * bodyViewType as its type.
 */
package com.veldevan.shop.ui.view.tile

import com.veldevan.shop.model.ITile

open class BodyModelHolder(tile: ITile,
                      val interpolator: Interpolator,
                      val showRichText: Boolean) : TileModelHolder(tile, null) {
    override val type = bodyViewType
}
