/*
 * Closes the fragment that RouterService finds for a route in the current root activity: a showing
 * dialog is dismissed, and otherwise its activity pops its back stack. With evaluateOnly set,
 * nothing is closed and the result only reports whether such a fragment was found.
 */
package com.veldevan.shop

import android.app.DialogFragment

object DismissRoute : Function2<Route, Boolean, Boolean> {
    override fun invoke(route: Route, evaluateOnly: Boolean): Boolean {
        var currentHandled = false
        val activity = getCurrentRootActivity()
        val fragment = activity?.let { RouterService.getInstance().findFragment(route, it) }

        if (activity != null && fragment != null) {
            if (!evaluateOnly) {
                val fragmentActivity = fragment.activity
                if (fragment is DialogFragment && fragment.showsDialog) {
                    fragment.dismiss()
                } else if (fragmentActivity != null) {
                    // With one entry left, the whole activity is finished instead of popping that
                    // last entry.
                    if (fragmentActivity.fragmentManager.backStackEntryCount == 1) {
                        fragmentActivity.finish()
                    } else {
                        fragmentActivity.fragmentManager.popBackStack()
                    }
                }
            }
            currentHandled = true
        }
        return currentHandled
    }
}
