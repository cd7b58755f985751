/*
 * Radio-style option row model that adds a forceChecked flag, false by default; as a
 * FilterOptionModelHolder it passes the casts in the filter view holders.
 */
package com.veldevan.shop.ui.adapter.filter

import com.veldevan.shop.model.ProductAssortmentFilter
import com.veldevan.shop.model.ProductAssortmentFilterOption

class FilterRadioModelHolder(
    type: Int,
    filterSection: ProductAssortmentFilter,
    filterOption: ProductAssortmentFilterOption?,
    fusionUid: String,
    campaignId: String?,
    isEnabled: Boolean,
    callback: (FilterOptionModelHolder) -> Unit,
    val forceChecked: Boolean = false
) : FilterOptionModelHolder(type, filterSection, filterOption, fusionUid, campaignId, isEnabled, callback)
