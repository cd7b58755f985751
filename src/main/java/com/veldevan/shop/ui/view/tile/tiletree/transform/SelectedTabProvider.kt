/*
 * Reports a tab picker tile's selected tab by position or by id.
 */
package com.veldevan.shop.ui.view.tile.tiletree.transform

import com.veldevan.shop.model.ITile

interface SelectedTabProvider {

    fun getSelectedIndex(tile: ITile): Int

    fun getSelectedTabId(tile: ITile): String?
}
