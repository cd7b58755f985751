/*
 * Builds the footer row of the gift card list. createViewHolderFactory returns a factory that
 * reports the type passed to it and always inflates R.layout.gift_card_footer. The layoutId
 * constructor parameter therefore differs only when the class is constructed directly.
 */
package com.veldevan.shop.ui.adapter

import android.content.Context
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import com.veldevan.shop.R

class GiftCardFooterViewHolder(context: Context, parent: ViewGroup, @LayoutRes layoutId: Int) : ModelViewHolder<GiftCardModelHolder>(context, parent, layoutId) {

    companion object {

        @JvmStatic
        fun createViewHolderFactory(type: Int): ViewHolderFactory<GiftCardFooterViewHolder> {
            return object : ViewHolderFactory<GiftCardFooterViewHolder> {

                override fun createViewHolder(context: Context, parent: ViewGroup): GiftCardFooterViewHolder {
                    return GiftCardFooterViewHolder(context, parent, R.layout.gift_card_footer)
                }

                override val type: Int = type
            }
        }
    }
}
