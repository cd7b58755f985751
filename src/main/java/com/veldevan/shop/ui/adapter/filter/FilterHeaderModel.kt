/*
 * Model for the header row that lists the selected filter options, each tappable through callback.
 */
package com.veldevan.shop.ui.adapter.filter

import com.veldevan.shop.ui.adapter.ModelHolder

class FilterHeaderModel(
    override val type: Int,
    val selectedFilterOptions: ArrayList<FilterOptionModelHolder>,
    val callback: (FilterOptionModelHolder) -> Unit
) : ModelHolder
