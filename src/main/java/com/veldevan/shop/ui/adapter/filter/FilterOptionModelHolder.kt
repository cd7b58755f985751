/*
 * Row model for one option of a filter section, carrying the enabled flag and the click callback
 * the view holders use; it is open so FilterRadioModelHolder can extend it.
 */
package com.veldevan.shop.ui.adapter.filter

import com.veldevan.shop.model.ProductAssortmentFilter
import com.veldevan.shop.model.ProductAssortmentFilterOption
import com.veldevan.shop.ui.adapter.ModelHolder

open class FilterOptionModelHolder(
    override val type: Int,
    val filterSection: ProductAssortmentFilter,
    val filterOption: ProductAssortmentFilterOption?,
    val fusionUid: String,
    val campaignId: String?,
    val isEnabled: Boolean,
    val callback: (FilterOptionModelHolder) -> Unit
) : ModelHolder
