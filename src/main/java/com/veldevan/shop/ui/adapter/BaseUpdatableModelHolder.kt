/*
 * Keeps track of the view holders currently showing this model, which are added and removed
 * through callbacks, so that forEachViewHolder can push updates to each of them.
 */
package com.veldevan.shop.ui.adapter

abstract class BaseUpdatableModelHolder : ModelHolder, UpdatableModelHolder {
	/**
	 * Because this is a set, adding the same view holder twice keeps only one entry.
	 */
	private val viewHolders = mutableSetOf<ModelViewHolder<*>>()

	override fun onModelAdded(viewHolder: ModelViewHolder<*>) {
		viewHolders.add(viewHolder)
	}

	override fun onModelRemoved(viewHolder: ModelViewHolder<*>) {
		viewHolders.remove(viewHolder)
	}

	/**
	 * If updater adds or removes a view holder through these callbacks during the loop, the set
	 * iterator fails with ConcurrentModificationException.
	 */
	fun forEachViewHolder(updater: (ModelViewHolder<*>) -> Unit) {
		val vhIter = viewHolders.iterator()
		while (vhIter.hasNext()) {
			val vh = vhIter.next()
			updater(vh)
		}
	}
}
