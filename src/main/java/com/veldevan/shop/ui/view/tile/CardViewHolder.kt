/*
 * Displays a card or campaign tile: a hero image or looping video, an optional caption, a subtitle
 * and, for cards, a row of nested child tile views. bindModel picks a DataProvider by tile type
 * and draws the hero from it. When an image is loaded, the Glide listener registers this holder as
 * a draw listener, and onDraw then starts any video and removes the listener. unbindModel releases
 * the player, restores the visibility that binding may have changed and unbinds the children. The
 * `recycled` flag, set on unbind and cleared on bind, tells late image callbacks whether their
 * result is still wanted.
 */
package com.veldevan.shop.ui.view.tile

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.google.android.exoplayer2.Player
import com.selviren.mobile.sdk.a.d.h.AppHelpers
import com.veldevan.kernel.Logger
import com.veldevan.shop.Controller
import com.veldevan.shop.R
import com.veldevan.shop.Route
import com.veldevan.shop.databinding.TileCardAndCampaignBinding
import com.veldevan.shop.model.Config
import com.veldevan.shop.model.ITile
import com.veldevan.shop.model.TileType
import com.veldevan.shop.model.hasValidOrNullInvokedRoute
import com.veldevan.shop.profiler.Profiler
import com.veldevan.shop.service.ProfilerService
import com.veldevan.shop.ui.AspectRatio
import com.veldevan.shop.ui.adapter.ModelHolder
import com.veldevan.shop.ui.adapter.ModelViewHolder
import com.veldevan.shop.ui.adapter.ViewHolderFactory
import com.veldevan.shop.util.CMSTileUtilities
import com.veldevan.shop.util.CallingContext
import com.veldevan.shop.util.clearImage
import com.veldevan.shop.util.createErrorDrawable
import com.veldevan.shop.util.hide
import com.veldevan.shop.util.makeInvisible
import com.veldevan.shop.util.show
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Renders a card or campaign tile, with an image or video hero and its child widgets.
 */
class CardViewHolder(
    context: Context,
    parent: ViewGroup
) : ModelViewHolder<TileModelHolder>(context, parent, R.layout.tile_card_and_campaign), LifecycleListener,
    ViewTreeObserver.OnDrawListener {

    /**
     * Hero choice, traced: image only loads it with Glide and never creates a player; video only
     * hides the image and plays at once; both loads the image first, and the video starts once the
     * drawn image has a height, taking over when the player reports STATE_READY.
     */
    override fun bindModel(holder: TileModelHolder) {
        performanceProfiler?.start()
        AppHelpers.pushProfiler(profiler)
        super.bindModel(holder)
        recycled = false
        // The lambda supplies a CardDataProvider for Card tiles and a CampaignDataProvider for
        // every other type; the !! asserts that getValue returned a provider.
        val dataProvider = holder.getValue<DataProvider>("dataProvider") {
            when (holder.tileType) {
                TileType.Card -> CardDataProvider(holder)
                else -> CampaignDataProvider(holder)
            }
        }!!

        AppHelpers.showTextOrHide(binding.subtitle, dataProvider.getSubtitle(), null, 2)
        binding.image.setAspectRatio(dataProvider.getAspectRatio())
        // unbindModel shows the action container again, so hiding it here for a null description
        // does not carry over to the next model bound to this view.
        if (holder.description == null) {
            binding.actionContainer.hide()
        } else {
            binding.captionText.text = holder.description
        }

        binding.playerView.makeInvisible()
        val imageUrl = dataProvider.getImageUrl()
        val videoUrl = dataProvider.getVideoUrl()
        // With no usable URL of either kind, the placeholder drawable stands in for the hero and
        // no player is made.
        if (imageUrl.isNullOrEmpty() && videoUrl.isNullOrEmpty()) {
            binding.progress.hide()
            binding.playerView.makeInvisible()
            binding.image.setImageDrawable(placeholderDrawable)
        } else {
            // A player is built only when none exists; unbindModel nulls the field, so each new
            // bind after an unbind gets a fresh player for its own URL.
            if (!videoUrl.isNullOrEmpty() && videoPlaybackManager == null) {
                videoPlaybackManager =
                    VideoPlaybackManager.create(
                        videoUrl,
                        binding.playerView,
                        VideoPlaybackManager.PlayBackMode.Loop,
                        object : Player.EventListener {
                            // The image is hidden only once the video can actually render, so the
                            // image stays visible while the video is buffering.
                            override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                                if (playbackState == Player.STATE_READY) {
                                    binding.playerView.show()
                                    binding.image.makeInvisible()
                                } else {
                                    binding.playerView.makeInvisible()
                                }
                            }
                        }
                    )
            }

            videoPlaybackManager?.attachPlayer()
            binding.progress.hide()
            // Without an image no draw listener is ever registered, so playback must start here
            // rather than in onDraw.
            if (imageUrl.isNullOrEmpty()) {
                binding.image.makeInvisible()
                videoPlaybackManager?.play()
            } else {
                binding.playerView.makeInvisible()
                // requestListener receives the result, and it is what later triggers video
                // playback through onDraw.
                Glide.with(binding.image)
                    .load(imageUrl)
                    .placeholder(placeholderDrawable)
                    .listener(requestListener)
                    .into(binding.image)
            }
        }

        // Child widgets are added after the hero is set up; only CardDataProvider adds any,
        // because the base implementation is empty.
        dataProvider.configureWidgets(this)
        itemView.setOnClickListener {
            onTileClicked(holder, this, it)
        }

        AppHelpers.popProfiler(profiler)
        performanceProfiler?.end(holder)
    }

    /**
     * The player is released and nulled first so that a later bind creates a new one instead of
     * reusing one tied to the old URL.
     */
    override fun unbindModel() {
        videoPlaybackManager?.release()
        videoPlaybackManager = null
        binding.image.clearImage()
        // Set before clearing children so that any Glide result that arrives after this point is
        // discarded by requestListener.
        recycled = true
        // These three calls undo the hide and makeInvisible calls that bindModel may have made for
        // the previous model.
        binding.actionContainer.show()
        binding.playerView.show()
        binding.image.show()
        // Child views are removed and their holders unbound before the list is cleared, so no
        // child stays bound after its holder is dropped.
        binding.widgetContainer.removeAllViews()
        for (viewHolder in childViewHolders) {
            viewHolder.unbindModel()
        }

        childViewHolders.clear()
        super.unbindModel()
    }

    /**
     * Playback starts only when the image has been laid out with a height above zero and the
     * player is not already running.
     */
    override fun onDraw() {
        val height = binding.image.height
        videoPlaybackManager?.let {
            if (!it.isPlaying && height > 0) {
                it.play()
            }
        }

        // The listener is removed on a posted call because a ViewTreeObserver draw listener cannot
        // be removed from inside onDraw itself.
        itemView.post {
            removeDrawListener(this)
        }
    }

    /**
     * Pause and resume are forwarded only to child holders that implement LifecycleListener;
     * others are skipped.
     */
    override fun onPause() {
        for (viewHolder in childViewHolders) {
            if (viewHolder is LifecycleListener) {
                viewHolder.onPause()
            }
        }
    }

    override fun onResume() {
        for (viewHolder in childViewHolders) {
            if (viewHolder is LifecycleListener) {
                viewHolder.onResume()
            }
        }
    }

    /**
     * Null when the tile has no video or after unbindModel; set lazily in bindModel.
     */
    private var videoPlaybackManager: VideoPlaybackManager? = null

    /**
     * True between unbindModel and the next bindModel.
     */
    private var recycled = false

    /**
     * Holders for nested widgets, kept so that they can be unbound and receive lifecycle calls.
     */
    private val childViewHolders = mutableListOf<ModelViewHolder<*>>()

    private val placeholderDrawable = createErrorDrawable()

    private val binding = TileCardAndCampaignBinding.bind(itemView)

    private val requestListener = object : RequestListener<Drawable> {
        override fun onResourceReady(
            resource: Drawable,
            model: Any,
            target: Target<Drawable>,
            dataSource: DataSource,
            isFirstResource: Boolean
        ): Boolean {
            // A recycled holder no longer wants the image, so the view is cleared; returning true
            // then stops Glide from setting the drawable on the target.
            if (recycled) {
                binding.image.setImageDrawable(null)
            } else {
                // start the video once the image has been drawn
                binding.image.viewTreeObserver.addOnDrawListener(this@CardViewHolder)
            }

            // False while bound, which lets Glide put the drawable into the view as usual.
            return recycled
        }

        override fun onLoadFailed(
            e: GlideException?,
            model: Any?,
            target: Target<Drawable>,
            isFirstResource: Boolean
        ): Boolean {
            // Returning false leaves failure handling to Glide, which shows the placeholder set in
            // bindModel.
            return false
        }
    }

    /**
     * Supplies the per-type parts of a tile; bindModel reads all five members on every bind.
     */
    private interface DataProvider {
        fun configureWidgets(parentViewHolder: CardViewHolder)
        fun getAspectRatio(): AspectRatio?
        fun getImageUrl(): String?
        fun getSubtitle(): CharSequence?
        fun getVideoUrl(): String?
    }

    private abstract class BaseDataProvider(val model: TileModelHolder) : DataProvider {
        override fun getImageUrl(): String? = model.imageUrl

        /**
         * The video URL is read from the model's badge value.
         */
        override fun getVideoUrl(): String? = model.badge

        override fun configureWidgets(parentViewHolder: CardViewHolder) {}
    }

    private class CardDataProvider(model: TileModelHolder) : BaseDataProvider(model) {
        override fun configureWidgets(parentViewHolder: CardViewHolder) {
            // Returns without adding widgets when the model is not a CardModelHolder.
            val parentModel = model as? CardModelHolder ?: return
            val context = parentModel.transformerContext
            val children = model.filterChildren(context.tagEvaluatorChain)
            // With tile renderer v2 the context sequences the children; otherwise, children are
            // kept only if hasValidOrNullInvokedRoute accepts them.
            val tiles = if (Config.instance.isTileRendererV2Enabled) {
                context.sequenceTiles(children)
            } else {
                children.asSequence()
                    .filter { it.hasValidOrNullInvokedRoute() }
            }

            val childModels = context.transformToModelHolders(tiles)
            for (childModel in childModels) {
                // without tile renderer v2 the child tiles inherit the card's context
                if (!Config.instance.isTileRendererV2Enabled && childModel is TileModelHolder) {
                    childModel.inheritContext(parentModel)
                }
                // The child's view holder comes from the factory registered for its type; a type
                // with no factory yields null and that child is skipped.
                val viewHolder = parentModel
                    .transformerContext
                    .tileFactoryRegistry[childModel.type]
                    ?.createViewHolder(
                        parentViewHolder.itemView.context,
                        parentViewHolder.binding.widgetContainer
                    )
                if (viewHolder != null) {
                    viewHolder.bindModel(childModel)
                    parentViewHolder.binding.widgetContainer.addView(viewHolder.itemView)
                    // Tracking the child is what lets unbindModel, onPause and onResume reach it
                    // later.
                    parentViewHolder.childViewHolders += viewHolder
                }
            }
        }

        override fun getAspectRatio(): AspectRatio = AspectRatio.standard

        override fun getSubtitle(): CharSequence? = model.body()
    }

    private class CampaignDataProvider(model: TileModelHolder) : BaseDataProvider(model) {
        /**
         * The computed subtitle is stored under "normalized_subtitle", and an empty string stands
         * for no subtitle.
         */
        override fun getSubtitle(): CharSequence? {
            return model.getValue<String>("normalized_subtitle") {
                val expirationDate = getAttribute("expirationDate")
                val date = if (expirationDate != null) {
                    try {
                        // An expiration date that fails to parse is logged and treated as absent,
                        // so the alt text path is used instead.
                        CMSTileUtilities.getOrCreateFormatter().parse(expirationDate)
                    } catch (e: ParseException) {
                        Logger.error("Error parsing tile property date: $expirationDate")
                        null
                    }
                } else {
                    null
                }

                // A parsed date is shown as month name and day in the default locale, for example
                // "March 5", inside the sale expiration string.
                val subTitle = if (date != null) {
                    Controller.getInstance().getString(
                        R.string.tile_subtitle_sale_expication,
                        SimpleDateFormat("MMMM d", Locale.getDefault()).format(date)
                    )
                } else {
                    if (!altText.isNullOrEmpty()) altText else null
                }

                subTitle ?: ""
            }
        }

        /**
         * Each campaign size maps to its own ratio, and Card uses the standard ratio; any other
         * type falls back to the 180 ratio.
         */
        override fun getAspectRatio(): AspectRatio {
            return when (model.tileType) {
                TileType.Campaign -> AspectRatio.CampaignCard.ratio180
                TileType.CampaignLarge -> AspectRatio.CampaignCard.ratio240
                TileType.CampaignLargest -> AspectRatio.CampaignCard.ratio408
                TileType.CampaignCompact -> AspectRatio.CampaignCard.ratio104
                TileType.Card -> AspectRatio.standard
                else -> AspectRatio.CampaignCard.ratio180
            }
        }
    }

    companion object {
        private val performanceProfiler: PerformanceProfiler?
        private val profiler: Profiler?

        init {
            PerformanceProfiler.forClass(javaClass)
            performanceProfiler = null
            ProfilerService.instance.findProfiler(javaClass)
            profiler = null
        }

        /**
         * Creates a card tile view holder factory.
         */
        fun createViewHolderFactory(tileType: TileType): ViewHolderFactory<ModelViewHolder<TileModelHolder>> {
            // The factory reports the TileType ordinal as its type, but every factory builds the
            // same CardViewHolder, whose provider then differs by tile type.
            val ordinal = tileType.ordinal
            return object : ViewHolderFactory<ModelViewHolder<TileModelHolder>> {
                override val type: Int = ordinal

                override fun createViewHolder(context: Context, parent: ViewGroup): ModelViewHolder<TileModelHolder> {
                    return CardViewHolder(context, parent)
                }
            }
        }

        /**
         * Invokes the model's callback with this holder and the model when a callback is set;
         * otherwise a click does nothing.
         */
        @Suppress("UNUSED_PARAMETER")
        private fun onTileClicked(newModel: TileModelHolder, holder: CardViewHolder, view: View) =
            newModel.callback?.invoke(holder, newModel)

        private fun removeDrawListener(holder: CardViewHolder) {
            holder.binding.image.viewTreeObserver.removeOnDrawListener(holder)
        }

        @Suppress("UNUSED_PARAMETER")
        val tileAction = fun(holder: ModelViewHolder<TileModelHolder>, newModel: TileModelHolder, context: TileActionContext) {
            // A URL that Route.parse cannot turn into a route leaves the tap with no effect;
            // otherwise, the route is marked as modal and given the tile uid and category title
            // before the controller handles it.
            val route = Route.parse(newModel.url, CallingContext(holder.itemView))
            if (route != null) {
                route.setHomeTile(newModel.uid)
                route.enableModal()
                route.setScreenTitle(newModel.categoryId)
                Controller.getInstance().handleRoute(route)
            }
        }

        /**
         * Appends, in this order, a spacer, whatever debug entry the chain adds, a title when
         * categoryId is present and non-empty, and the card model itself.
         */
        val cardTileTransformer = fun(chain: TileToModelHolderTransformerContext, tile: ITile, output: MutableList<ModelHolder>) {
            output += InterTileSpacerModelHolder()
            chain.addDebugTile(output, tile)
            tile.categoryId
                ?.takeUnless { it.isEmpty() }
                ?.let { TitleModelHolder(it) }
                ?.let(output::add)

            output += CardModelHolder(chain, tile, chain.tileCallback)
        }
    }
}
