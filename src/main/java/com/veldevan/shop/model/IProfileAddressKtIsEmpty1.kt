package com.veldevan.shop.model

// True for a value that is neither null nor empty.
internal val isFilledValue: (String?) -> Boolean = { !it.isNullOrEmpty() }
