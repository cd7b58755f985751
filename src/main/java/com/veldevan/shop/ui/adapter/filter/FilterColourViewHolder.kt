/*
 * Shows a filter option as a colour swatch with its name, loading the swatch image with Glide from
 * a fixed base address plus the option's colour group. Selection switches the swatch between a
 * black and a grey circle background, changes its elevation and changes the spoken description.
 * Clicks on the whole row return the holder to its callback, and unbindModel clears the image so a
 * recycled row starts blank.
 */
package com.veldevan.shop.ui.adapter.filter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.LayoutRes
import com.bumptech.glide.Glide
import com.veldevan.shop.R
import com.veldevan.shop.ui.adapter.ModelHolder
import com.veldevan.shop.ui.adapter.ModelViewHolder
import com.veldevan.shop.ui.adapter.ViewHolderFactory

class FilterColourViewHolder(
    context: Context,
    parent: ViewGroup,
    @LayoutRes layoutId: Int
) : ModelViewHolder<ModelHolder>(context, parent, layoutId) {
    private val swatchBackground = itemView.findViewById<View>(R.id.filter_colour_swatch_background)
    private val swatchImage = itemView.findViewById<ImageView>(R.id.filter_colour_swatch_image)
    private val nameText = itemView.findViewById<TextView>(R.id.filter_colour_name)

    override fun bindModel(modelHolder: ModelHolder) {
        val model = modelHolder as FilterOptionModelHolder
        super.bindModel(model)
        val imageUrl = "https://images.shop.example/is/image/catalog/" + model.filterOption?.getColorGroup()
        // Glide.with(itemView) ties the request to the view, so a later load into the same
        // ImageView replaces this one.
        Glide.with(itemView)
            .load(imageUrl)
            .into(swatchImage)

        nameText.text = model.filterOption?.lowercaseName

        itemView.isEnabled = model.isEnabled

        swatchBackground.isEnabled = model.isEnabled
        nameText.isEnabled = model.isEnabled

        itemView.setOnClickListener { model.callback.invoke(model) }

        val resources = itemView.resources
        val isSelected = model.filterOption?.isSelected() ?: false
        swatchBackground.setBackgroundResource(if (isSelected) R.drawable.bg_circle_black else R.drawable.bg_circle_grey)
        // Example: a selected option gets 0f elevation, while an unselected one gets the
        // product_image_swatch_elevation dimension as whole pixels converted to float, so only
        // unselected swatches are raised.
        swatchBackground.elevation = if (isSelected) {
            0f
        } else {
            swatchBackground.resources.getDimensionPixelSize(R.dimen.product_image_swatch_elevation)
                .toFloat()
        }
        // Selected options wrap the name in the selected-item string resource; unselected ones use
        // the bare name, which is null when filterOption is null.
        itemView.contentDescription = if (isSelected) {
            resources.getString(R.string.filter_item_selected_content_description, model.filterOption?.getName())
        } else {
            model.filterOption?.getName()
        }
    }

    override fun unbindModel() {
        super.unbindModel()
        // Clearing here keeps a recycled row from showing the prior option's swatch until the next
        // load finishes.
        swatchImage.setImageDrawable(null)
    }

    companion object {
        fun createViewHolderFactory(type: Int, @LayoutRes layoutId: Int): ViewHolderFactory<FilterColourViewHolder> {
            return object : ViewHolderFactory<FilterColourViewHolder> {
                override fun createViewHolder(context: Context, parent: ViewGroup) =
                    FilterColourViewHolder(context, parent, layoutId)

                override val type: Int = type
            }
        }
    }
}
