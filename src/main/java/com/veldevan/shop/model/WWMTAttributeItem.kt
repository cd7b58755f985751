/*
 * Holds unchangeable display data for one attribute item: optional images, a title, and a route to
 * follow when the item is selected.
 */
package com.veldevan.shop.model

import com.veldevan.shop.Route

data class WWMTAttributeItem(val posterFrameUrl: String? = null,
                             val iconUrl: String? = null,
                             val title: String? = null,
                             val selectionRoute: Route? = null,
                             val isMediaVideo: Boolean = false) {
    fun hasSelectionRoute(): Boolean {
        return selectionRoute != null
    }
}
