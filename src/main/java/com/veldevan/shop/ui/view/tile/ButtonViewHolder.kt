/*
 * Shows a tile as a clickable button. Binding puts the model's description into a text view and
 * enables the button only when the model has a URL. It can also append an accessibility word to
 * the content description. The bound model is kept in currentModel from bindModel until
 * unbindModel, so a click can reach its callback. The companion exposes ButtonTileAction as
 * tileAction and builds factories for given layouts.
 */
package com.veldevan.shop.ui.view.tile

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.annotation.LayoutRes

import com.veldevan.shop.model.TileType
import com.veldevan.shop.ui.adapter.ModelViewHolder
import com.veldevan.shop.ui.adapter.ViewHolderFactory
import com.veldevan.shop.R

class ButtonViewHolder(context: Context, parent: ViewGroup, @LayoutRes layoutId: Int, private val addButtonToContentDescription: Boolean) :
        ModelViewHolder<TileModelHolder>(context, parent, layoutId), View.OnClickListener {

    companion object {
        private val profiler: PerformanceProfiler? = PerformanceProfiler.forClass(javaClass)
        val tileAction: (ModelViewHolder<TileModelHolder>, TileModelHolder, TileActionContext) -> Unit = ButtonTileAction

        fun createViewHolderFactory(tileType: TileType, @LayoutRes layoutId: Int, addButtonToContentDescription: Boolean): ViewHolderFactory<ModelViewHolder<TileModelHolder>> {
            return ButtonViewHolderFactory(tileType, layoutId, addButtonToContentDescription)
        }
    }

    /**
     * Each layout used here needs a view with id button, because a null result fails the non-null
     * assignment when the holder is built.
     */
    private val button: View = itemView.findViewById(com.veldevan.shop.R.id.button)
    private val fallbackText: TextView? = itemView.findViewById(R.id.text) // Shows the text when the button itself is not a TextView.

    private var currentModel: TileModelHolder? = null

    init {
        button.setOnClickListener(this)
    }

    override fun bindModel(newModel: TileModelHolder) {
        val model = newModel

        profiler?.start()

        super.bindModel(model)
        currentModel = model

        val textView: TextView? = if (button is TextView) { // Prefer the button itself when it can show text.
            button as TextView
        } else {
            fallbackText
        }

        if (textView != null) {
            textView.text = model.description
        }

        // A null or empty url disables the button, so it takes no clicks.
        button.isEnabled = !model.url.isNullOrEmpty()

        if (addButtonToContentDescription) {
            val buttonString = model.description.toString()
            val buttonText = itemView.resources.getString(com.veldevan.shop.R.string.accessibility_button)
            // For example, the description Buy and the resource text X give the content
            // description "Buy, X".
            button.contentDescription = "$buttonString, $buttonText"
        }

        profiler?.end(null)
    }

    override fun unbindModel() {
        super.unbindModel()
        // Cleared so that a click arriving after unbinding does nothing.
        currentModel = null
    }

    override fun onClick(v: View?) {
        currentModel?.let {
            // If the model has no callback, the click does nothing; otherwise the callback
            // receives this holder and the bound model.
            val callback = { it.callback }() ?: return
            callback(this, currentModel!!)
        }
    }
}
