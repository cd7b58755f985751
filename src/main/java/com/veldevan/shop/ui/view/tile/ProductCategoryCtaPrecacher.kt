/*
 * Returns a category tile's call-to-action text: its description, or the view-all string resource
 * when the description is null.
 */
package com.veldevan.shop.ui.view.tile

import app.gateway.TextUtils2
import com.veldevan.shop.R
import com.veldevan.shop.model.ITile

object ProductCategoryCtaPrecacher : (ITile) -> String {
    override fun invoke(tile: ITile): String {
        return tile.description
            ?: TextUtils2.getCheckedString(R.string.view_all, "getInstance().getString(R.string.view_all)")
    }
}
