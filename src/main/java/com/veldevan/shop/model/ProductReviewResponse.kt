/*
 * Holds one reply to a review: author, department, date and text.
 */
package com.veldevan.shop.model

import java.util.Date

class ProductReviewResponse(
    val authorName: String,
    val authorDepartment: String,
    val date: Date,
    val text: String
)
