/*
 * Builds a new CarouselItemViewHolder for the given parent and reports type 0 to the adapter.
 */
package com.veldevan.shop.ui.view.tile

import android.content.Context
import android.view.ViewGroup
import com.veldevan.shop.ui.adapter.ViewHolderFactory

class CarouselItemViewHolderFactory : ViewHolderFactory<CarouselItemViewHolder> {
	override val type: Int = 0
	override fun createViewHolder(context: Context, parent: ViewGroup) = CarouselItemViewHolder(context, parent)
}
