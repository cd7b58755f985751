/*
 * Routes navigation requests to RouteHandlers registered by path, preferring the handler of the
 * fragment currently shown by the root activity. Activities register themselves in a stack-ordered
 * list. findRoute and popToRoute search the root activity's fragment back stack from the top, then
 * the main containers of the later activities, to locate or return to a screen by path.
 * dispatchRoute must run on the main thread and needs a root activity; it resolves the handler,
 * records analytics and refuses schemed routes for sensitive handlers. Deep-link routes wait in a
 * FIFO queue that processNextRoute drains one at a time, and requestMode and exitMode hold at most
 * one non-normal mode.
 */
package com.veldevan.shop

import android.app.Activity
import android.app.Fragment
import android.content.Context
import android.os.Build
import android.os.Looper
import com.veldevan.kernel.Logger
import com.veldevan.shop.model.DataObject
import com.veldevan.shop.service.AnalyticsService
import com.veldevan.shop.service.IService
import com.veldevan.shop.ui.activity.BaseActivity
import com.veldevan.shop.ui.fragment.BaseFragment
import com.veldevan.shop.util.CallingContext
import java.util.HashMap
import java.util.LinkedList
import java.util.Queue

open class RouterService : IService {
    /**
     * Registered activities in the order registerActivity added them; the searches treat index 0
     * as the base and the entries from index 1 upward as modal activities stacked above it.
     */
    internal val activities: MutableList<BaseActivity> = mutableListOf()
    /**
     * Routes waiting for processNextRoute, consumed oldest first.
     */
    private val pendingRoutes: Queue<Route> = LinkedList()

    /**
     * Route handlers keyed by path; one handler can occupy several keys, and a later registration
     * of the same path replaces the earlier one.
     */
    private val handlers = HashMap<String, RouteHandler>()

    /**
     * Changes only through requestMode (from NORMAL to the requested mode) and exitMode (back to
     * NORMAL).
     */
    private var mode = Mode.NORMAL

    enum class Mode {
        NORMAL,
        LOGIN,
    }

    /**
     * Enqueues multiple Routes, i.e. when handling deep links
     */
    fun enqueueRoutes(routes: List<Route>) {
        // Only queues the routes; none is dispatched until processNextRoute is called, once per
        // route.
        pendingRoutes.addAll(routes)
    }

    fun registerActivity(activity: BaseActivity) {
        activities.add(activity)
    }

    override fun initialize(context: Context) {
        // Handlers are registered when the service is initialized; the fallback in instance does
        // the same for a service it creates itself.
        RouteHandler.registerRouteHandlers(this)
    }

    fun canHandle(route: Route?): Boolean {
        if (route == null || route.isInvalidPath) {
            return false
        }

        // Could this route be handled?
        val routeHandler = resolveHandler(route)
        // A route counts as handleable only if a handler resolves and that handler accepts it;
        // resolveHandler has already fallen back to the path map.
        if (routeHandler == null || !routeHandler.canHandle(route)) {
            return false
        }

        return true
    }

    fun exitMode(mode: Mode) {
        // Exiting a mode that is not the current one is logged and ignored, so it cannot reset a
        // different active mode.
        if (this.mode != mode) {
            Logger.e(this, "Tried to exit mode $mode which does not match current mode ${this.mode}")
            return
        }

        this.mode = Mode.NORMAL
    }

    fun findRoute(path: String): Route? {
        var route: Route?
        val currentRootActivity = getCurrentRootActivity()
        // With no root activity, or one whose state is lost, both searches are skipped and null is
        // returned.
        if (currentRootActivity != null && !currentRootActivity.isStateLost) {
            val fragmentManager = currentRootActivity.fragmentManager
            // Check main fragment first
            for (i in fragmentManager.backStackEntryCount - 1 downTo 0) {
                val entry = fragmentManager.getBackStackEntryAt(i)
                var fragment = fragmentManager.findFragmentByTag(entry.name) as BaseFragment?
                route = fragment!!.route
                // A fragment's own route is returned when its path matches; otherwise a fragment
                // whose routePath matches yields a new Route built from the path alone.
                if (route != null && path == route.path) {
                    return route
                } else if (path == fragment.routePath) {
                    // If no route, return a fake route
                    route = Route(path, null)
                    return route
                }
            }
            // Check modal fragments if not found
            for (i in activities.indices.reversed()) {
                if (i >= 1) {
                    val currentActivity = activities[i]
                    val fragment = currentActivity.fragmentManager.findFragmentById(R.id.main_container) as BaseFragment?
                    route = fragment?.route
                    if (route != null && path == route.path) {
                        return route
                    } else if (path == fragment?.routePath) {
                        // If no route, return a fake route
                        route = Route(path, null)
                        return route
                    }
                } else {
                    break
                }
            }
        }
        return null
    }

    fun findFragment(route: Route, activity: Activity): Fragment? {
        val context = route.callingContext
        // The calling context's fragment takes priority; only when it is absent is the top
        // back-stack entry of the given activity used.
        var fragment: Fragment? = if (context == null) null else context.fragment
        val _activity = activity

        val fragmentManager = _activity.fragmentManager

        var count = fragmentManager.backStackEntryCount
        // Example: with no calling context and three back-stack entries, the fragment tagged by
        // entry 2 is returned; an empty back stack yields null.
        if (fragment == null && count > 0) {
            val entry = fragmentManager.getBackStackEntryAt(count - 1)
            fragment = fragmentManager.findFragmentByTag(entry.name)
            return fragment
        }
        return fragment
    }

    /** Dispatches the route; the name callers use for [dispatchRoute]. */
    fun navigate(route: Route): Boolean = dispatchRoute(route)

    /** Whether the route can be handled; the name callers use for [canHandle]. */
    fun canRoute(route: Route?): Boolean = canHandle(route)

    /** The handler that would take the route; the name callers use for [resolveHandler]. */
    fun findHandler(route: Route): RouteHandler? = resolveHandler(route)

    /**
     * Exact path lookup only, without the fragment preference that resolveHandler applies.
     */
    fun getHandler(route: Route): RouteHandler? {
        return handlers[route.path]
    }

    fun resolveHandler(route: Route): RouteHandler? {
        var routeHandler: RouteHandler? = null

        // Route handler from the fragment has preference over route handler from route service
        if (route != null) {
            val rootActivity = getCurrentRootActivity()
            if (rootActivity != null) {
                // The fragment comes from the calling context or from the top of the root
                // activity's back stack, and its handler is used only if it is a BaseFragment.
                val fragment = findFragment(route, rootActivity)
                if (fragment is BaseFragment) {
                    routeHandler = fragment.routeHandler
                }
            }
        }

        // A fragment handler that declines the route is replaced by the path-map handler, which is
        // null when no handler registered that path.
        if (routeHandler == null || !routeHandler.canHandle(route)) {
            // Fall back to route handler in route service
            routeHandler = handlers[route.path]
        }

        return routeHandler
    }

    fun processNextRoute(): Boolean {
        val handled = false
        // poll returns null on an empty queue, in which case the method returns false without
        // dispatching.
        val nextRoute = pendingRoutes.poll()
        if (nextRoute != null) {
            // The route's calling context is replaced with one built from the current root
            // activity, which findFragment reads during dispatch.
            nextRoute.callingContext = CallingContext(getCurrentRootActivity())
            return dispatchRoute(nextRoute)
        }
        return handled
    }

    fun dispatchRoute(route: Route): Boolean {
        // Comparing the main looper's thread with the current thread rejects calls from any other
        // thread before any handler or fragment is touched.
        if (Looper.getMainLooper().thread !== Thread.currentThread()) {
            Logger.e(TAG, "Must call route handling from main thread")
            return false
        }

        val routeHandler = resolveHandler(route) ?: return false
        // Returns false without logging when the resolved handler declines the route.
        if (routeHandler.canHandle(route)) {
            val rootActivity = getCurrentRootActivity()
            if (rootActivity == null) {
                Logger.e(this, "Could not handle route because there is no UI up yet")
                return false
            }

            // For handlers that ask for it, the path of the route owned by the fragment being
            // navigated from is stored on the new route before tracking.
            if (routeHandler.needsParentRouteForAnalytics) {
                // Record the path of the route shown by the current fragment
                val fragment = findFragment(route, rootActivity)
                if (fragment is BaseFragment) {
                    val parentRoute = fragment.route
                    if (parentRoute != null) {
                        route.setParentRoutePath(parentRoute.path)
                    }
                }
            }

            // Tracking happens before the external-call check below, so a schemed route rejected
            // there has already been reported.
            AnalyticsService.getInstance().trackRoute(route, true)

            // Prevent running sensitive routes from external calls
            if (route.isSchemed && routeHandler.isSecureOrNeedsParentRoute()) {
                Logger.e(this, "Tried to invoke sensitive route from external call: " + route.toString())
                return false
            }
            // The handler's result becomes the method's result.
            return routeHandler.handle(route)
        }
        return false
    }

    fun popToRoute(path: String): Boolean {
        val currentRootActivity = getCurrentRootActivity()
        // Returns false early when there is no root activity or its state is lost.
        if (currentRootActivity == null || currentRootActivity.isStateLost) {
            return false
        }

        // findRoute confirms the path is shown somewhere; the path of the route it returns drives
        // the search below, and that route is what analytics receives.
        val route = findRoute(path)
        if (route != null) {
            val routePath = route.path
            val currentRootActivity = getCurrentRootActivity()
            var popped = false
            if (currentRootActivity != null && !currentRootActivity.isStateLost) {
                val fragmentManager = currentRootActivity.fragmentManager
                // Check main fragment first
                val backStackEntryCount = fragmentManager.backStackEntryCount
                var foundInMainStack = false
                // Searches the back stack from the top for the entry whose fragment has the route
                // path; the first match ends the loop whether or not anything is popped.
                for (i in backStackEntryCount - 1 downTo 0) {
                    val fragment: BaseFragment? = fragmentManager.findFragmentByTag(fragmentManager.getBackStackEntryAt(i).name) as BaseFragment?
                    if (routePath == fragment!!.routePath) {
                        foundInMainStack = true
                        // From API 26, a matching fragment with saved state ends the search
                        // without popping, leaving popped false.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            // A fragment whose state is already saved cannot be popped
                            if (fragment.isStateSaved) {
                                break
                            }
                        }
                        try {
                            // Flag 0 pops every entry above the one named by the fragment's page
                            // name and keeps that entry, so the matched screen ends up on top.
                            fragmentManager.popBackStackImmediate(fragment.getPageName(), 0)
                        } catch (e: IllegalStateException) {
                            // A failing pop is logged and ends the search with popped still false.
                            Logger.e(TAG, "Tried to pop back stack", e)
                            break
                        }

                        popped = true
                        break
                    }
                }
                // Modal activities are finished only when the path is absent from the main stack.
                if (!foundInMainStack) {
                    // Finish modal activities above the one showing the route
                    var i = activities.size - 1
                    // Example: with four activities and the route shown in the one at index 1, the
                    // activities at indexes 3 and 2 are finished and the loop stops at 1; index 0
                    // is never finished.
                    while (i >= 1) {
                        val currentActivity = activities[i]
                        val fragment = currentActivity.fragmentManager.findFragmentById(R.id.main_container) as BaseFragment?
                        if (routePath == fragment?.routePath) {
                            break
                        } else {
                            currentActivity.finish()
                        }
                        i--
                    }
                    // This branch counts as popped even if no activity showed the route and every
                    // modal activity was finished.
                    popped = true
                }
            }
            if (popped) {
                AnalyticsService.getInstance().trackPopRoute(route)
                return true
            }
        }
        return false
    }

    fun registerHandler(routeHandler: RouteHandler) {
        for (path in routeHandler.paths) {
            // A duplicate path is only logged; the assignment below still replaces the earlier
            // handler.
            if (handlers.containsKey(path)) {
                Logger.e(TAG, "Route path already registered: $path")
            }
            handlers[path] = routeHandler
        }
    }

    fun registerRoute(path: String, handler: (route: Route, userWillCommit: Boolean) -> Boolean) {
        // Wraps the lambda in a RouteHandler for a single path and registers it like any other
        // handler.
        registerHandler(RouteHandler(path = path, handler = handler))
    }

    fun unregisterActivity(activity: BaseActivity) {
        // Removes the last occurrence of the activity. The activity must be registered, because
        // lastIndexOf otherwise returns -1 and removeAt then throws.
        activities.removeAt(activities.lastIndexOf(activity))
    }

    fun requestMode(route: Route, mode: Mode): Boolean {
        // At most one non-normal mode at a time: a request made while any mode is active is
        // refused without dispatching.
        if (this.mode != Mode.NORMAL) {
            // Only one modal mode at a time
            Logger.d(this, "Already in non-normal mode " + this.mode + " when requesting mode " + mode + " with route " + route)
            return false
        }

        // The mode is set only after the route dispatches successfully. Example:
        // requestMode(route, LOGIN) while in NORMAL stays in NORMAL if dispatchRoute returns
        // false.
        if (dispatchRoute(route)) {
            this.mode = mode
            return true
        } else {
            Logger.d(this, "Failed to handle route when requesting mode $mode with route $route")
            return false
        }
    }

    /**
     * The remaining lifecycle callbacks do nothing for this service.
     */
    override fun start() {}

    override fun resume() {}

    override fun pause() {}

    override fun onDataChanged(onSuccess: Boolean, obj: DataObject) {}

    override fun detach() {}

    override fun release() {}

    companion object {
        const val TAG = "RouterService"

        /**
         * Created when the companion is initialized and replaced by resetInstance.
         */
        private var sharedInstance: RouterService? = RouterService()

        /** Replaces the shared instance with a new one */
        @JvmStatic
        fun resetInstance(): RouterService {
            // The new instance starts with no handlers, queued routes or activities; handlers
            // return only when initialize runs on it.
            sharedInstance = RouterService()
            return sharedInstance!!
        }

        @JvmStatic
        fun getInstance(): RouterService = instance

        val instance: RouterService
            /**
             * The getter is renamed on the JVM because its default name, getInstance, would clash
             * with the getInstance function above.
             */
            @JvmName("instanceOrFallback") get() {
                var service = sharedInstance
                if (service == null) {
                    Logger.e(TAG, "Tried to getInstance() prior to initiate")
                    // The fallback service gets its handlers registered here, but it is returned
                    // without being stored in sharedInstance.
                    service = RouterService()
                    Controller.instance
                    // Ensure handlers are registered when initialized
                    RouteHandler.registerRouteHandlers(service)
                }
                return service
            }
    }
}
