/*
 * Activity base that plays configurable transition animations on start and finish, and caches
 * findViewById lookups by id. Subclasses pick animation resources through the constructor; a 0
 * means no animation for that side.
 */
package com.selviren.mobile.sdk.ui.style

import android.app.Activity
import android.view.View
import com.selviren.mobile.R

/**
 * An Activity that has a transition animation to be applied upon starting and finishing.
 */
open class TransitionActivity(
    private val startEnterAnim: Int = R.anim.klarna_slide_in_horizontal,
    private val startExitAnim: Int = 0,
    private val finishEnterAnim: Int = 0,
    private val finishExitAnim: Int = R.anim.klarna_slide_out_horizontal
) : Activity() {

    override fun finish() {
        super.finish()
        // overridePendingTransition must run right after finish() to replace the transition for
        // this exit.
        overridePendingTransition(finishEnterAnim, finishExitAnim)
    }

    override fun onStart() {
        super.onStart()
        overridePendingTransition(startEnterAnim, startExitAnim)
    }

    private var cachedViews: HashMap<Int, View?>? = null
    fun clearCachedViews() {
        cachedViews?.clear()
    }

    fun findCachedView(id: Int): View? {
        // The map is created on first lookup.
        val cached = if (cachedViews != null) cachedViews else {cachedViews = hashMapOf(); cachedViews}
        val view: View? = cached!![id]
        // Null results are not remembered, so an id missing from the layout triggers findViewById
        // on every call until clearCachedViews resets the cache.
        if (view == null) {
            cached[id] = findViewById(id)
        }
        return cached[id]
    }
}
