/*
 * Draws a debug row with the tile's uid and type and sends clicks to the model's callback. When
 * hasOpaqueUrl is true, it adds the url and switches the text to the alarm colour. The companion's
 * tileAction opens the "/debug_tile" route from the fragment stored in DebugTileModelHolder and
 * sets the tile uid on the route. The factory creates holders with the tile_debug layout under
 * internalDebugType.
 */
package com.veldevan.shop.ui.view.tile

import android.content.Context
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.LayoutRes
import com.selviren.mobile.sdk.a.d.h.AppHelpers
import com.veldevan.shop.Route
import com.veldevan.shop.model.hasOpaqueUrl
import com.veldevan.shop.ui.adapter.ModelViewHolder
import com.veldevan.shop.ui.adapter.ViewHolderFactory
import com.veldevan.shop.R

// ----------------------------------------------------
// View Holder
// ----------------------------------------------------

class DebugTileViewHolder(
        context: Context,
        parent: ViewGroup,
        @LayoutRes layoutId: Int
) : ModelViewHolder<TileModelHolder>(context, parent, layoutId) {

    companion object {
        /**
         * The cast needs a DebugTileModelHolder; any other model holder passed here throws
         * ClassCastException.
         */
        val tileAction: (ModelViewHolder<TileModelHolder>, TileModelHolder, TileActionContext) -> Unit =
                { viewHolder, modelHolder, context ->
                    AppHelpers.openRoute("/debug_tile", (modelHolder as DebugTileModelHolder).fragment) { route: Route ->
                        route.setTile(modelHolder.uid)
                    }
                }

        // ----------------------------------------------------
        // View Holder Factory
        // ----------------------------------------------------

        fun createViewHolderFactory(): ViewHolderFactory<ModelViewHolder<TileModelHolder>> {
            return object : ViewHolderFactory<ModelViewHolder<TileModelHolder>> {

                override val type: Int
                    get() = internalDebugType

                override fun createViewHolder(context: Context, parent: ViewGroup): ModelViewHolder<TileModelHolder> {
                    return DebugTileViewHolder(context, parent, com.veldevan.shop.R.layout.tile_debug)
                }
            }
        }
    }


    // Debug Test Fields

    private val info = itemView.findViewById<TextView>(R.id.info)


    // View Binding

    override fun bindModel(newModel: TileModelHolder) {
        super.bindModel(newModel)

        // Computed once, because the result decides both the appended message and the text colour.
        val isImproper = newModel.hasOpaqueUrl()
        with(info) {
            text = with(StringBuilder()) {
                append("uid = ").append(newModel.uid)
                append(", type = ").append(newModel.tileType)
                if (isImproper) {
                    val message = ", IMPROPER ROUTE: ${newModel.url}"
                    append(message)
                }
                toString()
            }
            // Black is set again in the normal case, so a reused row doesn't keep the alarm colour
            // from an earlier bind.
            setTextColor(resources.getColor(if (isImproper) R.color.alarm_3 else R.color.black))
        }

        // The listener is replaced on every bind, so a click always reaches the current model; a
        // null callback does nothing.
        itemView.setOnClickListener {
            newModel.callback?.invoke(this, newModel)
        }
    }
}
