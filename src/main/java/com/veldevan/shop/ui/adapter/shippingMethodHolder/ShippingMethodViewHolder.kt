/*
 * Renders one shipping method as a card row with a title, a delivery estimate and a radio button,
 * and reports taps to the model's OnSelectListener. The checked state is read from the order's
 * current bag at bind time, not from the model, so a row's check mark changes only when it is
 * rebound. The card position picks both the background drawable and whether the divider shows.
 */
package com.veldevan.shop.ui.adapter.shippingMethodHolder

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import com.veldevan.shop.R
import com.veldevan.shop.databinding.ShippingMethodItemBinding
import com.veldevan.shop.model.Order
import com.veldevan.shop.model.OrderShippingMethod
import com.veldevan.shop.ui.adapter.ModelViewHolder
import com.veldevan.shop.ui.adapter.ViewHolderFactory
import com.veldevan.shop.ui.fragment.CheckoutFragmentV2
import com.veldevan.shop.util.FormattingUtils
import com.veldevan.shop.util.PriceFormatter
import com.veldevan.shop.util.hide
import com.veldevan.shop.util.show

/**
 * View holder for shipping method list
 */
class ShippingMethodViewHolder(context: Context, parent: ViewGroup, @LayoutRes layoutId: Int) :
    ModelViewHolder<ShippingMethodModelHolder>(context, parent, layoutId) {
    private val binding = ShippingMethodItemBinding.bind(itemView)
    override fun bindModel(modelHolder: ShippingMethodModelHolder) {
        super.bindModel(modelHolder)
        binding.apply {
            val title = FormattingUtils.formatShippingMethod(modelHolder.method)
            titleText.text = title
            titleText.contentDescription = PriceFormatter.formatPrice(title)
            priceText.text = FormattingUtils.formatDeliveryEstimate(modelHolder.method)
            // The row is checked only when the bag has a selected method whose uid equals this
            // row's method uid; with nothing selected, every row is unchecked.
            val selectedMethod = Order(null).currentBag.selectedShippingMethod?.shippingMethod
            radioButton.isChecked = selectedMethod != null && selectedMethod.uid == modelHolder.method.uid
        }
        // Each branch sets the divider and returns the background together: Top and Middle show
        // the divider, while Bottom and Single hide it.
        itemView.setBackgroundResource(
            when(modelHolder.cardPosition) {
               CheckoutFragmentV2.CardPosition.Top -> {
                   binding.shippingMethodDivider.show()
                   R.drawable.bg_card_top
               }
               CheckoutFragmentV2.CardPosition.Middle -> {
                   binding.shippingMethodDivider.show()
                   R.drawable.bg_card_middle
               }
               CheckoutFragmentV2.CardPosition.Bottom -> {
                   binding.shippingMethodDivider.hide()
                   R.drawable.bg_card_bottom
               }
               CheckoutFragmentV2.CardPosition.Single -> {
                   binding.shippingMethodDivider.hide()
                   R.drawable.bg_card
               }
            }
        )
        // A tap anywhere on the row reports the method to the listener; the radio button's check
        // mark comes from the bag on the next bind.
        itemView.setOnClickListener { view -> onSelect(modelHolder, view) }
    }

    interface OnSelectListener {
        fun onMethodSelected(selectedMethod: OrderShippingMethod)
    }

    companion object {
        @JvmStatic
        fun createFactory(viewType: Int): ViewHolderFactory<ShippingMethodViewHolder> {
            return object : ViewHolderFactory<ShippingMethodViewHolder> {
                override fun createViewHolder(context: Context, viewGroup: ViewGroup): ShippingMethodViewHolder {
                    // Unlike the filter factories, this one fixes the layout, so only the view
                    // type varies.
                    return ShippingMethodViewHolder(context, viewGroup, R.layout.shipping_method_item)
                }

                override val type: Int = viewType
            }
        }

        @Suppress("UNUSED_PARAMETER")
        private fun onSelect(modelHolder: ShippingMethodModelHolder, view: View) {
            modelHolder.listener.onMethodSelected(modelHolder.method)
        }
    }
}
