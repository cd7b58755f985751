/*
 * Static helpers, each reachable from Java through @JvmStatic. Most delegate at once: routes go to
 * the Controller, logout to an Authority and profiling to ProfilerService. The tile-tree functions
 * recurse by calling back through the transform, so children at every level are transformed.
 */
package com.selviren.mobile.sdk.a.d.h

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.veldevan.kernel.DateUtil
import com.veldevan.shop.Controller
import com.veldevan.shop.Route
import com.veldevan.shop.model.ITile
import com.veldevan.shop.model.Product
import com.veldevan.shop.model.TagEvaluatorChain
import com.veldevan.shop.model.findByUid
import com.veldevan.shop.network.AuthAction
import com.veldevan.shop.network.Authority
import com.veldevan.shop.profiler.Profiler
import com.veldevan.shop.service.ProfilerService
import com.veldevan.shop.ui.fragment.BaseFragment
import com.veldevan.shop.ui.fragment.BaseTileViewFragment
import com.veldevan.shop.ui.view.tile.ContextProvider
import com.veldevan.shop.ui.view.tile.TitleSubtitleViewHolder
import com.veldevan.shop.ui.view.tile.VideoViewHolder
import com.veldevan.shop.ui.view.tile.tiletree.TileTree
import com.veldevan.shop.ui.view.tile.tiletree.transform.TileTreeTransform
import com.veldevan.shop.ui.view.Releasable
import com.veldevan.shop.util.CallingContext
import org.json.JSONObject
import java.util.Date

/**
 * Helpers the app calls from many places: a JSON date, text and view helpers, routes, sign-out,
 * bind profiling and tiles.
 *
 * The calls written with a trailing mask (`openRoute("/close", this, null, 2)`) are the
 * default-argument form of a call: the mask marks the arguments left at their default and is not
 * read here.
 */
object AppHelpers {

    /**
     * A JSON object's member as a date: a number counts seconds since 1970 (as a token's "exp"
     * claim does), text is a date in DateUtil's UTC format. Null for a null object, a missing key
     * or JSON null.
     */
    @JvmStatic
    fun getDate(json: JSONObject?, key: String): Date? {
        // isNull is true for both a missing key and JSON null, so this one check covers both
        // cases.
        if (json == null || json.isNull(key)) {
            return null
        }
        // A number counts whole seconds, with any fraction truncated: 3600 gives Date(3600000) and
        // 1.9 gives Date(1000). Any other value, such as text, is parsed from its string form.
        return when (val value = json.opt(key)) {
            is Number -> Date(value.toLong() * 1000L)
            else -> DateUtil.parseDate(value.toString())
        }
    }

    /*
     * Text
     */

    /** The value goes nowhere: it only marks a use, as TextUtils2.newObjectRef records. */
    @JvmStatic
    fun markUsed(value: Any?) {
    }

    /** Shows the text, or hides the view when there is none. */
    @JvmStatic
    fun showTextOrHide(view: TextView, text: CharSequence?, unused: Any?, mask: Int) {
        // The text is set even when the view ends up hidden. The unused and mask parameters are
        // never read.
        view.text = text
        // Both null and an empty string hide the view with GONE, which also frees its layout
        // space.
        view.visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    /*
     * Routes: a route to the path, from the given fragment, view or calling context, set up by
     * the block, handed to the Controller.
     */

    @JvmStatic
    fun openRoute(path: String, fragment: BaseFragment, block: (Route) -> Unit): Boolean =
        open(Route(path, CallingContext(fragment)), block)

    @JvmStatic
    fun openRoute(path: String, view: View, block: (Route) -> Unit): Boolean =
        open(Route(path, CallingContext(view)), block)

    /**
     * A block with Route as its receiver fits open's (Route) -> Unit parameter, because Kotlin
     * accepts either function type there.
     */
    @JvmStatic
    fun openRoute(path: String, callingContext: CallingContext?, block: (Route.() -> Unit)?): Boolean =
        open(Route(path, callingContext), block)

    @JvmStatic
    fun openRoute(path: String, fragment: BaseFragment, block: ((Route) -> Unit)?, mask: Int): Boolean =
        open(Route(path, CallingContext(fragment)), block)

    @JvmStatic
    fun openRoute(path: String, view: View?, block: ((Route) -> Unit)?, mask: Int): Boolean =
        open(Route(path, CallingContext(view)), block)

    /**
     * Every overload ends here. The mask overloads ignore their mask, and a null block hands the
     * route over as built.
     */
    private fun open(route: Route, block: ((Route) -> Unit)?): Boolean {
        // The block runs first so its settings are on the route before the Controller handles it;
        // the Controller's answer is returned.
        block?.invoke(route)
        return Controller.getInstance().handleRoute(route)
    }

    /*
     * Sign-in
     */

    /** Logs out the session of a login action through the given authority. */
    @JvmStatic
    fun logOut(action: AuthAction, authority: Authority) {
        // Creates a new Logout action that carries the original action, with null as its third
        // argument, and hands it to the authority.
        authority.finishLogout(AuthAction(AuthAction.AuthActionType.Logout, action, null))
    }

    /** Logs out the session of a login action through its own authority. */
    @JvmStatic
    fun logOut(action: AuthAction) {
        logOut(action, action.authority)
    }

    /*
     * Views
     */

    /** Releases the view holders of a recycler view's children. */
    @JvmStatic
    fun releaseChildViewHolders(recyclerView: RecyclerView?) {
        recyclerView ?: return
        // Only children currently attached to the recycler view are visited; holders waiting in
        // its recycled pool are not.
        for (i in 0 until recyclerView.childCount) {
            val holder = recyclerView.getChildViewHolder(recyclerView.getChildAt(i))
            // Holders that do not implement Releasable are skipped.
            if (holder is Releasable) {
                holder.onReleased()
            }
        }
    }

    /** Sets the holder's start and end margins to the dimension resource. */
    @JvmStatic
    fun setHorizontalMargins(holder: TitleSubtitleViewHolder, marginResourceId: Int) {
        // getDimensionPixelSize rounds to whole pixels; for example, 16dp at density 1.5 gives 24.
        val margin = holder.itemView.resources.getDimensionPixelSize(marginResourceId)
        // Throws ClassCastException when the parent supplied layout params without margins.
        val params = holder.itemView.layoutParams as ViewGroup.MarginLayoutParams
        params.marginStart = margin
        params.marginEnd = margin
        // Setting the params back makes the view request a new layout, so the new margins take
        // effect.
        holder.itemView.layoutParams = params
    }

    /**
     * Takes the video's start position. Nothing in the tree reads it yet: every holder is made
     * with the default 0 and the playback manager is created after this call, with no seek.
     */
    @JvmStatic
    fun setStartPosition(holder: VideoViewHolder, startPosition: Int) {
    }

    /*
     * Profiling of a view holder's bind: pushProfiler before, popProfiler after. A null profiler does
     * nothing.
     */

    @JvmStatic
    fun pushProfiler(profiler: Profiler?) {
        profiler ?: return
        ProfilerService.instance.pushProfiler(profiler)
    }

    @JvmStatic
    fun popProfiler(profiler: Profiler?) {
        profiler ?: return
        ProfilerService.instance.popProfiler(profiler)
    }

    /*
     * Tiles
     */

    /** Whether the tile's tags satisfy the chain, or the default chain when none is given. */
    @JvmStatic
    fun matchesTags(tile: ITile, chain: TagEvaluatorChain?): Boolean = (chain ?: ITile.defaultChain).matchesAll(tile.tags, tile)

    /**
     * The tab bar's subtree is kept from precaching: the selected tab's children stand at the top
     * level after the bar and are precached there, the other tabs are not shown.
     */
    @JvmStatic
    fun disallowPreCache(tile: TileTree.Tile) {
        tile.putContextValue(ContextProvider.ContextKey.DisallowPreCache, true)
    }

    /** The product the tile names by its id. */
    @JvmStatic
    fun findProduct(tile: ITile): Product? = Product(null).findByUid(tile.id)

    /** The fragment's tiles to show, in order, as a sequence. */
    @JvmStatic
    fun filterTilesToSequence(fragment: BaseTileViewFragment<*>, tiles: List<ITile>): Sequence<ITile> = fragment.filterTiles(tiles).asSequence()

    /*
     * The bodies of TileTreeTransform's members of the same names; self is the transform they run on.
     */

    /** A tree transform of tiles: the kept tiles, whose children are transformed in turn. */
    @JvmStatic
    fun transformTiles(self: TileTreeTransform, transform: TileTreeTransform, tiles: List<TileTree.Tile>): List<TileTree.Tile> =
        self.transformChildTiles(transform, tiles.mapNotNull { transform.filterTile(it) })

    @JvmStatic
    fun transformChildTiles(self: TileTreeTransform, transform: TileTreeTransform, tiles: List<TileTree.Tile>): List<TileTree.Tile> {
        // Each tile's children are replaced in place and the same list object is returned, so
        // callers see the tiles themselves changed.
        for (tile in tiles) {
            // Recurses through the transform's transformTiles, so every level of children passes
            // through the same filtering.
            tile.childTileList = transform.transformTiles(transform, tile.childTileList)
        }
        return tiles
    }

    /**
     * The new tree keeps the slug, label, update time and context provider and takes the
     * transformed top-level tiles. Those tiles may be the same objects, now with changed children.
     */
    @JvmStatic
    fun transformTree(self: TileTreeTransform, tree: TileTree): TileTree =
        TileTree(tree.slug, tree.label, self.transformTiles(self, tree.tiles), tree.updatedAt, tree.contextProvider)

    /** Each tile, and its children in turn, takes on the provider's context. */
    @JvmStatic
    fun applyContext(self: TileTreeTransform, provider: ContextProvider?, tiles: List<TileTree.Tile>) {
        // A null provider stops the walk at once, so no tile at any level changes.
        provider ?: return
        for (tile in tiles) {
            // Each parent takes the context before its children, depth first: for tile A with
            // child B, A inherits first, then B.
            tile.inheritContext(provider)
            self.applyContext(provider, tile.childTileList)
        }
    }
}
