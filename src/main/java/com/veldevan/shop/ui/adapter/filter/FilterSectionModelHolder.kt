/*
 * Model for one filter section row: the filter, its option holders, a mutable expanded flag and
 * the callback that a row tap invokes.
 */
package com.veldevan.shop.ui.adapter.filter

import com.veldevan.shop.model.ProductAssortmentFilter
import com.veldevan.shop.ui.adapter.ModelHolder
import java.util.ArrayList

class FilterSectionModelHolder(
    override val type: Int,
    val filter: ProductAssortmentFilter,
    val filterOptions: ArrayList<FilterOptionModelHolder>,
    var isExpanded: Boolean,
    val callback: (FilterSectionModelHolder) -> Unit
) : ModelHolder
