/*
 * Shows a grid tile's header as a title with an inline call-to-action button.
 * createTileTransformer turns a grid tile into the flat list of model holders the adapter renders:
 * spacers, an optional header, a hero image or video, a body, a call-to-action, and rows of child
 * tiles. Child tiles are packed greedily into GridRowModelHolder rows of gridSize columns. Each
 * child is transformed through the context's transformer registry and stored with its column span,
 * which GridRowViewHolder turns into a column weight. The spacer resource between two sections
 * depends on which sections were added.
 */
package com.veldevan.shop.ui.view.tile

import android.content.Context
import android.view.View
import android.view.ViewGroup
import com.veldevan.shop.R
import com.veldevan.shop.databinding.TileGridviewTitleInlineCtaBinding
import com.veldevan.shop.model.Config
import com.veldevan.shop.model.ITile
import com.veldevan.shop.model.TileProperty
import com.veldevan.shop.model.TileType
import com.veldevan.shop.model.hasValidOrNullInvokedRoute
import com.veldevan.shop.ui.AspectRatio
import com.veldevan.shop.ui.adapter.ModelHolder
import com.veldevan.shop.ui.adapter.ModelViewHolder
import com.veldevan.shop.ui.adapter.ViewHolderFactory

public class GridViewHolder(
    context: Context,
    parent: ViewGroup,
) : ModelViewHolder<TileModelHolder>(context, parent, R.layout.tile_gridview_title_inline_cta) {
    private val binding = TileGridviewTitleInlineCtaBinding.bind(itemView)

    /**
     * The profiler may be null; when it exists, start and end bracket the whole bind, and end
     * receives the model.
     */
    override fun bindModel(model: TileModelHolder) {
        profiler?.start()
        super.bindModel(model)

        // The title shows the tile's categoryId and the button shows its description. A click
        // passes this holder and the model to the model's callback, and does nothing when that
        // callback is null.
        binding.titleText.text = model.categoryId

        binding.ctaButton.text = model.description
        binding.ctaButton.setOnClickListener {
            onTileClick(model, this, it)
        }
        profiler?.end(model)
    }

    public companion object {
        private val profiler: PerformanceProfiler? =
            PerformanceProfiler.forClass(GridViewHolder.Companion::class.java)

        private fun onTileClick(
            model: TileModelHolder,
            viewHolder: GridViewHolder,
            view: View,
        ) {
            model.callback?.invoke(viewHolder, model)
        }

        /**
         * Tile actions for this holder use the same handler as ButtonViewHolder.
         */
        public val defaultTransformer: (ModelViewHolder<TileModelHolder>, TileModelHolder, TileActionContext) -> Unit = ButtonViewHolder.tileAction

        public fun createViewHolderFactory(viewType: Int): ViewHolderFactory<GridViewHolder> =
            object : ViewHolderFactory<GridViewHolder> {
                // The factory registers under whatever view type the caller passes, not a fixed
                // constant.
                override val type: Int = viewType

                override fun createViewHolder(context: Context, parent: ViewGroup): GridViewHolder {
                    return GridViewHolder(context, parent)
                }
            }

        /**
         * Creates an ITile transformer that adds the model holders of a grid to the target list.
         */
        public fun createTileTransformer(
            gridSize: Int,
            snapSpace: Int = 2131165831,
            interTileSpace: Int = 2131165832
        ): (TileToModelHolderTransformerContext, ITile, MutableList<ModelHolder>) -> Unit {
            // Hero images are shown at a 335:214 aspect ratio.
            val heroImageRatio = AspectRatio(335, 214)

            return { transformerContext, tile, modelHolders ->
                val tileType = tile.type2
                // Every grid starts with an inter-tile spacer, followed by any debug tile the
                // context adds.
                modelHolders.add(InterTileSpacerModelHolder())

                transformerContext.addDebugTile(modelHolders, tile)

                val category = tile.categoryId
                // A null or empty categoryId means no header. A GridCtaInline tile gets a
                // TileModelHolder with the context's tile callback, so title and button are bound
                // together; any other type gets a plain title.
                val hasHeader = if (category.isNullOrEmpty()) {
                    false
                } else {
                    val categoryModel: ModelHolder = if (tileType == TileType.GridCtaInline) {
                        val callback =
                            transformerContext.tileCallback
                        TileModelHolder(tile, callback)
                    } else {
                        TitleModelHolder(category)
                    }
                    modelHolders.add(categoryModel)
                    true
                }

                val hero = tile.subtitle
                val video = tile.badge

                // A non-empty badge always yields a video holder, even when the subtitle is null
                // or empty. Otherwise a non-empty subtitle yields an image. A spacer separates the
                // hero from the header only when a header exists.
                val hasHero = when {
                    video.isNullOrEmpty() ->
                        if (hero.isNullOrEmpty()) {
                            false
                        } else {
                            if (hasHeader) {
                                modelHolders.add(InterTileSpacerModelHolder())
                            }
                            modelHolders.add(ImageModelHolder(hero, heroImageRatio))
                            true
                        }
                    else -> {
                        if (hasHeader) {
                            modelHolders.add(InterTileSpacerModelHolder())
                        }
                        val playbackMode =
                            if (tile.getAttribute(TileProperty.Key.VideoPlayOnce.rawValue)?.toBoolean() == true) {
                                VideoPlaybackManager.PlayBackMode.Once
                            } else {
                                VideoPlaybackManager.PlayBackMode.Loop
                            }
                        modelHolders.add(VideoModelHolder(hero, video, playbackMode))
                        true
                    }
                }

                // This is true only when subtitle and badge are both null, unlike hasHero, which
                // also treats empty strings as absent.
                val isTitleOverVideo = hero == null && video == null
                val hasBody = !tile.footer.isNullOrEmpty()
                // bodySpace is the spacer resource reused before the child rows when there is no
                // call-to-action. With a header and neither subtitle nor badge, it differs from
                // the spacer placed before the body. In every other case both use the same
                // resource, which is also the value when there is no body.
                val bodySpace = if (hasBody) {
                    val space = if (hasHeader && isTitleOverVideo) { 2131165829 } else { 2131165834 }
                    if (hasHeader || hasHero) {
                        modelHolders.add(SpacerModelHolder(space))
                    }
                    modelHolders.add(
                        BodyModelHolder(tile, transformerContext.interpolator, true)
                    )
                    if (hasHeader && isTitleOverVideo) { 2131165833 } else { space }
                } else {
                    2131165834
                }

                val description = tile.description
                // GridCtaInline tiles already show the description on the header's button, so no
                // separate button holder is added.
                val hasCta = if (description.isNullOrEmpty() || (tileType == TileType.GridCtaInline)) {
                    false
                } else {
                    val space = if (hasHeader && isTitleOverVideo) { 2131165830 } else { 2131165834 }
                    // A spacer is added only when some section already precedes the
                    // call-to-action.
                    if (hasHeader || hasHero || hasBody) {
                        modelHolders.add(SpacerModelHolder(space))
                    }
                    // 271 is the view type of TileType.InternalButton.
                    modelHolders.add(TileModelHolder(tile, transformerContext.tileCallback, 271))
                    true
                }

                if (tile.children.isNotEmpty()) {
                    if (hasHeader || hasHero || hasBody || hasCta) {
                        // The spacer before the rows matches the last section: the call-to-action
                        // spacer when there is one, else bodySpace.
                        val space = if (hasCta) { 2131165833 } else { bodySpace }
                        modelHolders.add(SpacerModelHolder(space))
                    }
                    // Set once a row has been added; later rows are separated by a spacer.
                    var rowAdded = false

                    val factoryRegistry = transformerContext.tileFactoryRegistry
                    var rowHolder =
                        GridRowModelHolder(factoryRegistry, gridSize, snapSpace)
                    // Counts the free columns left in the row being filled.
                    var columnsLeft = gridSize

                    // With the V2 renderer flag, the context picks and orders the children.
                    // Otherwise a child is kept only if the context has a tile for it and its
                    // route check passes.
                    val children = if (Config.instance.isTileRendererV2Enabled) {
                        transformerContext.sequenceTiles(tile.children)
                    } else {
                        tile.children
                            .asSequence()
                            .filter { transformerContext.hasTile(it) }
                            .filter(ITile::hasValidOrNullInvokedRoute)
                    }

                    for (child in children) {
                        // A child spans 1 column when the attribute is absent.
                        val columns = child.getAttribute(TileProperty.Key.ColumnsSpanned.rawValue)
                            ?.toInt() ?: 1
                        // The current row is closed when the child does not fit. With gridSize 2
                        // and spans 1,1,2,1, the first two fill one row. The 2-span finds 0 free
                        // columns and starts a second row, and the last child starts a third row,
                        // which is added after the loop.
                        if (columnsLeft < columns) {
                            if (rowAdded) {
                                // Rows after the first are separated by an inter-tile spacer.
                                modelHolders.add(SpacerModelHolder(interTileSpace))
                            }
                            modelHolders.add(rowHolder)
                            val factoryRegistry = transformerContext.tileFactoryRegistry
                            rowHolder = GridRowModelHolder(
                                factoryRegistry,
                                gridSize,
                                snapSpace,
                            )
                            columnsLeft = gridSize
                            rowAdded = true
                        }
                        columnsLeft -= columns

                        val innerModelHolders = mutableListOf<ModelHolder>()
                        val transformer = transformerContext.transformerRegistry
                        transformer.transform(transformerContext, child, innerModelHolders)
                        // Each child becomes one column: the model holders its transformer
                        // produced, paired with its span.
                        rowHolder.rows.add(columns to innerModelHolders)
                    }
                    // The loop adds a row only when a child overflows it, so the last row is added
                    // here, and only if it has any columns.
                    if (rowHolder.rows.isNotEmpty()) {
                        if (rowAdded) {
                            modelHolders.add(SpacerModelHolder(interTileSpace))
                        }
                        modelHolders.add(rowHolder)
                    }
                }
            }
        }
    }
}
