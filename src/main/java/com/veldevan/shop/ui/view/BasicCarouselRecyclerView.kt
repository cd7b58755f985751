/*
 * Horizontal carousel that keeps one tile centered. setupAdapterAndLayout routes tile clicks to
 * modals and installs CenterLayoutManager, whose scroller lands a target's center on the list's
 * center. onDraw pads the end from tileWidth, which updateTileWidth sets per tile type. It also
 * adds a listener that snaps to the child findCenteredChild picks when a drag comes to rest. A new
 * tileWidth applies on the next draw.
 */
package com.veldevan.shop.ui.view

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView
import app.gateway.TextUtils2
import com.veldevan.shop.Controller
import com.veldevan.shop.R
import com.veldevan.shop.Route
import com.veldevan.shop.model.TileType
import com.veldevan.shop.ui.adapter.CarouselAdapter
import com.veldevan.shop.ui.adapter.CarouselItemDecoration
import com.veldevan.shop.util.CallingContext
import kotlin.math.abs

class BasicCarouselRecyclerView : RecyclerView {
    private var tileWidth: Int = Controller.instance.resources.getDimensionPixelSize(R.dimen.standard_carousel_tile_width)

    /**
     * Parses the tile's route with this view as the calling context and opens it as a modal,
     * passing the parsed route as both arguments. A route that fails to parse is ignored.
     */
    private val itemClickListener: CarouselAdapter.CarouselItemClickListener = CarouselAdapter.CarouselItemClickListener { position, tile ->
        val context = CallingContext(this@BasicCarouselRecyclerView)
        val route = Route.parse(tile.route, context)
        if (route != null) {
            TextUtils2.handleAsModal(route, route)
        }
    }

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    fun updateTileWidth(type: TileType?) {
        tileWidth = when (type) {
            TileType.CarouselPortraitCardMedium -> Controller.instance.resources.getDimensionPixelSize(R.dimen.carousel_portrait_card_medium_tile_width_portrait)
            TileType.CarouselPortraitCardLarge -> Controller.instance.resources.getDimensionPixelSize(R.dimen.carousel_portrait_card_large_tile_width)
            else -> Controller.instance.resources.getDimensionPixelSize(R.dimen.standard_carousel_tile_width)
        }
    }

    override fun onDraw(c: Canvas?) {
        super.onDraw(c)
        // Pads the end so that the last tile can be scrolled to the center.
        val mid = width / 2
        // Example: width 1080 and tileWidth 400 give mid 540 and padding 340, so with left padding
        // 40 the right padding becomes 640.
        val padding = mid - (tileWidth / 2)
        // Returns once the padding already matches, so the reset and listener swap below run only
        // when width, tileWidth or left padding change. setPadding itself triggers another layout
        // and draw.
        if (paddingRight == (2 * padding) - paddingLeft) return
        setPadding(paddingLeft, paddingTop, (2 * padding) - paddingLeft, paddingBottom)
        smoothScrollToPosition(0)
        // Removes every scroll listener, including any added elsewhere, so repeated padding
        // changes leave exactly one snap listener.
        clearOnScrollListeners()
        addOnScrollListener(object : OnScrollListener() {
            private var isDragging: Boolean = false

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // The condition reduces to DRAGGING. Settling after a fling leaves isDragging set,
                // so the snap happens only when a touch drag finally goes idle.
                if (newState != RecyclerView.SCROLL_STATE_IDLE && newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    isDragging = true
                    return
                }
                if (newState == RecyclerView.SCROLL_STATE_IDLE && isDragging) {
                    isDragging = false
                    val cur = findCenteredChild(this@BasicCarouselRecyclerView)
                    val pos = recyclerView.getChildAdapterPosition(cur!!)
                    if (pos != -1) smoothScrollToPosition(pos)
                }
            }
        })
    }

    fun setupAdapterAndLayout(newAdapter: CarouselAdapter) {
        val bc = newAdapter
        bc.setItemClickListener(itemClickListener)
        if (itemDecorationCount == 0)
            addItemDecoration(CarouselItemDecoration())
        layoutManager = CenterLayoutManager(context, RecyclerView.HORIZONTAL, false)

        adapter = bc
    }

    class CenterLayoutManager(context: Context?, orientation: Int, reverseLayout: Boolean) : LinearLayoutManager(context, orientation, reverseLayout) {
        override fun smoothScrollToPosition(recyclerView: RecyclerView, state: RecyclerView.State, position: Int) {
            val smoothScroller: LinearSmoothScroller = CenterSmoothScroller(recyclerView.context)
            smoothScroller.targetPosition = position
            startSmoothScroll(smoothScroller)
        }

        private class CenterSmoothScroller(context: Context?) : LinearSmoothScroller(context) {
            override fun calculateDtToFit(viewStart: Int, viewEnd: Int, boxStart: Int, boxEnd: Int, snapPreference: Int): Int {
                // Returns the shift that moves the view's center onto the box's center and ignores
                // snapPreference. Box 0..1000 and view 700..1100 give 500 - 900 = -400.
                return boxStart + (boxEnd - boxStart) / 2 - (viewStart + (viewEnd - viewStart) / 2)
            }

            override fun calculateSpeedPerPixel(displayMetrics: DisplayMetrics): Float {
                // Five times the default time per pixel, so these scrolls run slower.
                return super.calculateSpeedPerPixel(displayMetrics) * 5F
            }
        }
    }

    companion object {
        /**
         * Picks the child whose center is nearest paddingLeft plus half its own width, which is
         * where a child starting at the left padding would center. Ties keep the earlier child,
         * and an empty list gives null. Example: paddingLeft 40 and a 400 px child at 40..440 give
         * |40 + 200 - 240| = 0.
         */
        private fun findCenteredChild(view: BasicCarouselRecyclerView): View? {
            var closestToCenter: View? = null
            var smallestDifference: Double = 0.0
            if (view.childCount > 0) {
                for (i in 0 until view.childCount) {
                    val child = view.getChildAt(i)
                    val childCenter = (child.left + child.right) / 2
                    val diff = abs(view.paddingLeft + (child.width / 2.0) - childCenter)
                    if (closestToCenter == null || diff < smallestDifference) {
                        closestToCenter = child
                        smallestDifference = diff
                    }
                }
            }
            return closestToCenter
        }
    }
}
