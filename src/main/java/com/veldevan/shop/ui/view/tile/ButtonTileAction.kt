/*
 * Opens a tile's URL as a modal route: the model's url is parsed into a Route, using the item view
 * as calling context, and handed to the shared Controller.
 */
package com.veldevan.shop.ui.view.tile

import com.veldevan.shop.Controller
import com.veldevan.shop.Route
import com.veldevan.shop.ui.adapter.ModelViewHolder
import com.veldevan.shop.util.CallingContext

object ButtonTileAction : (ModelViewHolder<TileModelHolder>, TileModelHolder, TileActionContext) -> Unit {

    override fun invoke(viewHolder: ModelViewHolder<TileModelHolder>, model: TileModelHolder, @Suppress("UNUSED_PARAMETER") context: TileActionContext) {
        val url = model.url
        if (url.isNullOrEmpty()) {
            return
        }
        // A null or empty url, or one that does not parse, ends the action silently.
        val route = Route.parse(url, CallingContext(viewHolder.itemView)) ?: return
        val controller = Controller.instance
        route.enableModal()
        controller.handleRoute(route)
    }
}
