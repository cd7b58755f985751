package com.veldevan.shop.ui.view.tile

import com.veldevan.shop.ui.adapter.ModelViewHolder

/**
 * Performs tile actions for [ModelViewHolder] instances.
 */
public interface ITileActionRegistry {
    /**
     * Performs the action of [model] shown by [viewHolder].
     */
    public fun performAction(
        viewHolder: ModelViewHolder<TileModelHolder>,
        model: TileModelHolder,
        context: TileActionContext,
    )
}
