/*
 * Route handler for screens backed by fragments. It asks canHandle when only checking, and
 * otherwise opens the route on the current root activity according to its presentation style, then
 * tracks it in analytics.
 */
package com.veldevan.shop

import com.veldevan.shop.service.AnalyticsService
import com.veldevan.shop.ui.fragment.BaseFragment

open class FragmentRouteHandler(
    path:String,
    isSecure:Boolean = false,
    open val canHandle: (Route) -> Boolean = { true },
    private val fragmentProvider:(Route) -> Any
) : RouteHandler(path, isSecure, handler = { _, _ -> false }) {

    // Replaces the no-op handler given to the superclass, because a superclass constructor
    // argument cannot refer to this instance's handleRoute.
    override var handler:((Route, Boolean) -> Boolean) = ::handleRoute

    fun createFragment(route: Route):BaseFragment {
        // Throws ClassCastException if the provider returns something other than a BaseFragment.
        val fragment = fragmentProvider(route) as BaseFragment
        fragment.route = route
        return fragment
    }

    open fun handleRoute(r: Route, checkOnly: Boolean):Boolean {
        if (checkOnly) {
            return canHandle.invoke(r)
        }

        // With no root activity, nothing opens and nothing is tracked.
        val activity = getCurrentRootActivity() ?: return false

        when (r.presentationStyle) {
            Route.PresentationStyle.MODAL -> activity.openRoute(r)
            Route.PresentationStyle.PUSH -> {
                val fragment = createFragment(r)

                activity.showFragment(fragment)
            }
            Route.PresentationStyle.ROOT -> {
                // pop back to shop home, then refresh every back stack fragment showing this route's path
                RouterService.getInstance().popToRoute("/shop_home")
                val fragmentManager = activity.fragmentManager
                if (fragmentManager != null) {
                    // Walks the back stack from top to bottom, using each entry's name as its
                    // fragment tag.
                    for (i in (fragmentManager.backStackEntryCount - 1 downTo 0)) {

                        val frag = fragmentManager.findFragmentByTag(fragmentManager.getBackStackEntryAt(i).name) as BaseFragment

                        if(frag.route != null && r.path == frag.route?.path) {
                            frag.route = r
                            frag.refreshModel()
                        }
                    }
                }
            }
        }

        // track the route
        AnalyticsService.getInstance().trackRoute(r, false)
        // Once an activity exists, every presentation style counts as handled.
        return true
    }
}
