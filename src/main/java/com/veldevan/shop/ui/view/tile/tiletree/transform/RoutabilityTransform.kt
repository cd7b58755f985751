/*
 * Keeps or drops a tile by its invoked route: the interpolator rewrites the route and stores it
 * back on the tile, then the route is parsed and checked against the shared router service.
 */
package com.veldevan.shop.ui.view.tile.tiletree.transform

import com.veldevan.shop.Route
import com.veldevan.shop.RouterService
import com.veldevan.shop.ui.view.tile.Interpolator
import com.veldevan.shop.ui.view.tile.tiletree.TileTree

/**
 * Resolves each tile's invoked route through the interpolator and drops tiles whose route the router cannot handle.
 */
class RoutabilityTransform(
    private val interpolator: Interpolator,
    completion: () -> Unit
) : TileTreeTransform {

    override fun filterTile(tile: TileTree.Tile): TileTree.Tile? {
        tile.invokedRoute = interpolator.resolve(tile.invokedRoute)
        val url = tile.invokedRoute
        if (url != null) {
            val routerService: RouterService = RouterService.instance
            val route = Route.parse(url, null)
            // A route that fails to parse also drops the tile, because the let block is skipped
            // and null is returned, while a null route keeps the tile.
            return route?.let { r ->
                if (routerService.canHandle(r)) {
                    tile
                } else {
                    null
                }
            }
        }
        return tile
    }
}
