package com.veldevan.shop.model

import android.net.Uri
import com.veldevan.shop.Route
import com.veldevan.shop.RouterService
import com.veldevan.shop.network.cms.CMSTileField

/**
 * True only when the url parses as an opaque URI, such as "mailto:x". A null url gives false.
 */
fun ITile.hasOpaqueUrl(): Boolean {
    return url
        ?.run {
            val uri = Uri.parse(this)
            uri.isOpaque
        }
        ?: false
}

/**
 * A missing url gives true. Otherwise the result is true only when the url parses as a Route that
 * the router can handle.
 */
val ITile.isRoutableOrWithoutUrl: Boolean
    get() {
        return url
            ?.let { url ->
                RouterService.instance.let { routerService ->
                    Route.parse(url, null)
                        ?.let { routerService.canHandle(it) }
                } ?: false
            }
            ?: true
    }

private fun findVerticalPosition(position: String): CMSTileField.VerticalPosition? {
    return CMSTileField.VerticalPosition
        .values()
        .firstOrNull {
            // Matching ignores case. An unknown value returns null, which falls back to Default.
            it.value.lowercase() == position.lowercase()
        }
}
fun ITile.verticalPosition(): CMSTileField.VerticalPosition {
    return getAttribute("verticalPosition")
        ?.run {
            findVerticalPosition(this)
        }
        ?: CMSTileField.VerticalPosition.Default
}

/**
 * True when the tile invokes no route, or when the route it invokes parses.
 */
fun ITile.hasValidOrNullInvokedRoute(): Boolean {
    val route = route() ?: return true
    return Route.parse(route, null) != null
}
