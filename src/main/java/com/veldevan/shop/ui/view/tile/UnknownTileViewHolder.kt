package com.veldevan.shop.ui.view.tile

import android.content.Context
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import com.veldevan.shop.R
import com.veldevan.shop.RouterService
import com.veldevan.shop.ui.adapter.ModelViewHolder
import com.veldevan.shop.ui.adapter.ViewHolderFactory
import com.veldevan.shop.util.CallingContext

/** View Holder for unknown Tile AdapterModel. */
class UnknownTileViewHolder(context: Context, parent: ViewGroup) :
        ModelViewHolder<TileModelHolder>(context, parent, R.layout.tile_unknown) {

    /**
     * findViewById returns null if the layout lacks an id, and the writes in bindModel would then
     * throw.
     */
    private val tileTypeView = itemView.findViewById<TextView>(R.id.lll_tile_unknown_type)
    private val titleView = itemView.findViewById<TextView>(com.okta.oidc.R.id.title)
    private val subtitleView = itemView.findViewById<TextView>(R.id.subtitle)
    private val callToActionView = itemView.findViewById<TextView>(R.id.lll_tile_unknown_cta)
    private val iconView = itemView.findViewById<TextView>(com.okta.oidc.R.id.icon)
    private val backgroundImageView = itemView.findViewById<TextView>(R.id.lll_tile_unknown_background_image_url)
    private val childrenView = itemView.findViewById<TextView>(R.id.content)

    override fun bindModel(newModel: TileModelHolder) {
        super.bindModel(newModel)

        // This is a debug view: each row prints one model field after a label.
        tileTypeView.text = "Tile Type: ${newModel.type2}"
        titleView.text = "Title: ${newModel.categoryId}"
        subtitleView.text = "Subtitle ${newModel.altText}"
        callToActionView.text = "Call to Action: ${newModel.description}"
        iconView.text = "Icon: ${newModel.title}"
        backgroundImageView.text = "Background Image URL: ${newModel.subtitle}"
        childrenView.text = "Children: ${newModel.children.size}"

        // The listener is replaced on every bind, so a recycled view calls back with its current
        // model. A null callback makes the click do nothing.
        itemView.setOnClickListener {
            newModel.callback?.invoke(this, newModel)
        }
    }

    companion object {
        val tileAction = { viewHolder: ModelViewHolder<TileModelHolder>, model: TileModelHolder, context: TileActionContext ->
            val route = toRoute(model, CallingContext(viewHolder.itemView))
            if (route == null) {
                Toast.makeText(viewHolder.itemView.context, "No route found", Toast.LENGTH_LONG).show()
            }else {
                // Puts each parameter on its own line. For example, path "/p" with {a=1, b=2}
                // shows "Triggering path=/p", a blank line, then "a = 1" and "b = 2".
                Toast.makeText(viewHolder.itemView.context, "Triggering path=" + route.path + "\n\n" + route.parametersDict.map { "${it.key} = ${it.value}" }.joinToString("\n"), Toast.LENGTH_LONG).show()
                RouterService.routerService.dispatchRoute(route)
            }
        }

        /**
         * View Holder Factory for unknown Tile AdapterModel.
         */
        fun createViewHolderFactory(viewType: Int): ViewHolderFactory<UnknownTileViewHolder> = object : ViewHolderFactory<UnknownTileViewHolder> {
            // Reports whatever view type it was created with, so each unknown type needs its own
            // factory.
            override val type: Int
                get() = viewType

            override fun createViewHolder(context: Context, parent: ViewGroup): UnknownTileViewHolder  = UnknownTileViewHolder(context, parent)
        }
    }
}
