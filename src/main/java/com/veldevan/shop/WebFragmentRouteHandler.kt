/*
 * Handles a path by showing a web fragment. Before delegating to the fragment route handler, it
 * stores the provider's current URL on the route and, when a title id is given, the resolved
 * screen title.
 */
package com.veldevan.shop

import androidx.annotation.StringRes
import com.veldevan.shop.ui.fragment.WebFragment

/**
 * A special FragmentRouteHandler that puts the targetUrl into the Route before handling
 */
class WebFragmentRouteHandler(
        path: String,
        private val targetUrlProvider: StringProvider,
        @StringRes private val screenTitleId: Int
) : FragmentRouteHandler(path, false, fragmentProvider = WebFragmentFactory) {

    override fun handleRoute(route: Route, userWillCommit: Boolean): Boolean {
        route.targetUrl = targetUrlProvider.url
        // A title id of 0 or less sets no title.
        if (screenTitleId > 0) {
            route.screenTitle = Controller.instance.getString(screenTitleId)
        }
        return super.handleRoute(route, userWillCommit)
    }

}
