package com.veldevan.shop.model

/**
 * A secondary rating of a product review shown as a slider between two labels, e.g. "Fit" from
 * "Runs small" to "Runs large". [value] is the position in percent of the slider's range.
 */
data class SliderRating(
        val name: String,
        val minLabel: String,
        val maxLabel: String,
        val value: Double)
