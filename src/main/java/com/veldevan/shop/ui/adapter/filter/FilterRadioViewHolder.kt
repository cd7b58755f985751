package com.veldevan.shop.ui.adapter.filter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import androidx.annotation.LayoutRes
import com.veldevan.shop.R
import com.veldevan.shop.ui.adapter.ModelViewHolder
import com.veldevan.shop.ui.adapter.ViewHolderFactory

class FilterRadioViewHolder(context: Context, parent: ViewGroup, @LayoutRes layoutId: Int) :
    ModelViewHolder<FilterRadioModelHolder>(context, parent, layoutId) {

    private val radioButton: RadioButton = itemView.findViewById(R.id.filter_radio)

    override fun bindModel(modelHolder: FilterRadioModelHolder) {
        super.bindModel(modelHolder)

        val filterOption = modelHolder.filterOption
        // A null filterOption marks the "all fit types" row, so its label comes from resources
        // instead of an option name.
        radioButton.text = filterOption?.name ?: itemView.resources.getString(R.string.all_fit_types)
        // forceChecked overrides the option's own selection; a row with a null option is checked
        // only when forced.
        radioButton.isChecked = modelHolder.forceChecked || filterOption?.isSelected == true
        radioButton.isEnabled = modelHolder.isEnabled

        // The listener is replaced on every bind so a recycled row reports the holder it currently
        // shows.
        radioButton.setOnClickListener { view -> notifyCallback(modelHolder, view) }
    }

    companion object {

        fun createFactory(viewType: Int, @LayoutRes layoutId: Int): ViewHolderFactory<FilterRadioViewHolder> {
            return object : ViewHolderFactory<FilterRadioViewHolder> {

                override fun createViewHolder(context: Context, viewGroup: ViewGroup): FilterRadioViewHolder {
                    return FilterRadioViewHolder(context, viewGroup, layoutId)
                }

                override val type: Int = viewType
            }
        }

        /**
         * The clicked view is ignored; the callback receives the whole model holder.
         */
        @Suppress("UNUSED_PARAMETER")
        private fun notifyCallback(modelHolder: FilterRadioModelHolder, view: View) {
            modelHolder.callback.invoke(modelHolder)
        }
    }
}
