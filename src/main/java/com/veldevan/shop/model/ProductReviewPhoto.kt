/*
 * Describes one review photo by its thumbnail URL string.
 */
package com.veldevan.shop.model

class ProductReviewPhoto (
    val thumbnailUrlString: String,
    urlString: String
)
