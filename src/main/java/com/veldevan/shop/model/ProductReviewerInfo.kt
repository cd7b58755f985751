/*
 * Holds one label and value pair, either of which may be null.
 */
package com.veldevan.shop.model

class ProductReviewerInfo(
    val label: String?,
    val value: String?
)
