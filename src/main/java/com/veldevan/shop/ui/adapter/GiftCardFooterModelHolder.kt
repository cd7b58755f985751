package com.veldevan.shop.ui.adapter

/**
 * Footer row model. It carries only the view type used to pick its holder.
 */
class GiftCardFooterModelHolder(private val type: Int) : ModelHolder {

    override fun getType(): Int {
        return type
    }
}
