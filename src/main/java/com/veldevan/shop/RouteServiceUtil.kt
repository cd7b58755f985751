package com.veldevan.shop

import com.veldevan.shop.ui.activity.BaseActivity
import com.veldevan.shop.ui.fragment.BaseFragment

/**
 * May resolve the root again through reflection when the stored one is null or has lost its state.
 */
fun getCurrentRootActivity():BaseActivity? {
    return Controller.instance.getRootActivity()
}

fun RouterService.findMatchingRoute(routePaths:List<String>):Route? {
    //first check the root activity (most likely to handle the route)
    val currentRoot = Controller.instance.getRootActivity()
    // A root that has lost its state makes the whole search return null.
    if (currentRoot != null && !currentRoot.isStateLost) {

        val backStack = currentRoot.fragmentManager

        // Top of the back stack first, so the most recent match wins. Every entry must be tagged
        // by a BaseFragment, or the cast throws.
        val backStackRoutes = (0 until backStack.backStackEntryCount).reversed().map {
            (backStack.findFragmentByTag(backStack.getBackStackEntryAt(it).name) as BaseFragment).route
        }

        val rootRoute = backStackRoutes.firstOrNull { it != null && routePaths.contains(it.path) }
        if (rootRoute != null) {
            //a matching route was found in the current root activity
            return rootRoute
        }

        //the current root activity didn't have a matching route in its backstack
        //check the rest of the activities
        //the first activity is always MainNavActivity which shouldn't be searched for routes
        //it should be treated the same as the "currentRoot" (above), so skip it
        val activityRoutes = (1 until activities.size).reversed().map {
            ((activities[it] as BaseActivity).fragmentManager.findFragmentById(R.id.main_container) as BaseFragment).route
        }

        // Searches from the newest activity down to index 1. Each must be a BaseActivity holding a
        // BaseFragment in shop_content_frame, or the cast throws.
        return activityRoutes.firstOrNull { it != null && routePaths.contains(it.path) }
    }
    return null
}
