/*
 * Each link goes through three checks in order: first whether the router can handle the parsed
 * route, then the deep link domain table for web links, and last the invalid path route as the
 * fallback. The chosen route's path is recorded with the link in DebugService. The route is then
 * queued on RouterService as the only route of a new batch. The service keeps no state of its own,
 * and it queries the domain table again for every link.
 */
package com.veldevan.shop.service

import android.content.Context
import android.net.Uri
import com.veldevan.kernel.Logger
import com.veldevan.shop.Route
import com.veldevan.shop.RouterService
import com.veldevan.shop.model.DataObject
import com.veldevan.shop.model.DeepLinkDomain
import com.veldevan.shop.model.findByUid
import com.veldevan.shop.util.CallingContext
import com.veldevan.shop.util.MarketingRoute

/**
 * Turns a link that opened the app (a web link of the shop or a notification URL) into routes and
 * queues them on RouterService; the first fragment that starts afterwards runs them.
 *
 * A link whose path is a route the app handles opens that route, with the link's query as its
 * parameters ("https://www.shop.example/product?uid=x" opens /product). A web link of one of the
 * app database's deep link domains that names no route becomes a marketing redirect. Any other
 * link opens the invalid path route, which tells the user.
 */
class DeepLinkService private constructor() : IService {

    /** How a link was read: the route path it matched. */
    class DeepLink(val pattern: String)

    class DeepLinkResult(@JvmField val deepLink: DeepLink, @JvmField val uri: Uri)

    fun handleDeepLink(uri: Uri?, contextBearer: DataObject?) {
        /**
         * A null link does nothing: nothing is recorded and nothing is queued.
         */
        if (uri == null) {
            return
        }
        val route = routeFor(uri, contextBearer)
        Logger.d(TAG, "deep link $uri opens ${route.path}")
        /**
         * Recorded before the route is queued; a route without a path is recorded with an empty
         * pattern.
         */
        DebugService.INSTANCE.addDeepLinkResults(listOf(DeepLinkResult(DeepLink(route.path ?: ""), uri)))
        RouterService.instance.enqueueRoutes(listOf(route))
    }

    private fun routeFor(uri: Uri, contextBearer: DataObject?): Route {
        val route = Route.parse(uri.toString(), CallingContext())
        // Parsing can still give a route marked as an invalid path, so that flag is checked as
        // well as whether the router handles the route.
        if (route != null && !route.isInvalidPath && RouterService.instance.canHandle(route)) {
            return route
        }
        val scheme = uri.scheme
        // Only http and https links can become marketing redirects; a link of any other scheme
        // that matched no route goes to the error route.
        if ((scheme == "http" || scheme == "https") && isDeepLinkDomain(uri.host, contextBearer)) {
            return MarketingRoute(uri, CallingContext())
        }
        return Route(Route.Path.internalRouteParsingError, CallingContext())
    }

    /**
     * A host is a deep link domain when the app database lists it, or lists a domain it is a
     * subdomain of with contains_redirect_subdomain set.
     */
    private fun isDeepLinkDomain(host: String?, contextBearer: DataObject?): Boolean {
        if (host == null) {
            return false
        }
        val results = DeepLinkDomain.createFor(contextBearer).queryResultSet(null, null)
        try {
            while (results.next()) {
                // Column 0 holds the domain; rows with a null domain are skipped.
                val domain = results.getString(0) ?: continue
                if (host.equals(domain, ignoreCase = true)) {
                    return true
                }
                // The leading dot means only real subdomains count: with shop.example listed and
                // redirect subdomains allowed, m.shop.example matches but xshop.example does not.
                // The row is looked up again by uid to read that flag.
                if (host.endsWith(".$domain", ignoreCase = true) && DeepLinkDomain.createFor(contextBearer).findByUid(domain)?.containsRedirectSubdomain == true) {
                    return true
                }
            }
        } finally {
            // Closed in finally, so the early returns above also release the result set.
            results.close()
        }
        return false
    }

    /**
     * IService
     */

    override fun initialize(context: Context) {}

    override fun start() {}

    override fun resume() {}

    override fun pause() {}

    override fun detach() {}

    override fun release() {}

    override fun onDataChanged(postExecute: Boolean, delta: DataObject) {}

    companion object {
        private val TAG = DeepLinkService::class.java.simpleName

        private val instance = DeepLinkService()

        @JvmStatic
        fun getInstance(): DeepLinkService = instance
    }
}
