/*
 * Immutable value for one product review, with its author details, responses, photos, feedback
 * counts and secondary slider ratings; the nullable fields may be absent.
 */
package com.veldevan.shop.model

import java.util.Date

data class ProductReview (
        val uid: String,
        val title: String?,
        val text: String?,
        val rating: Double?,
        val authorUsername: String?,
        val authorLocation: String?,
        val authorInfos: List<ProductReviewerInfo>,
        val date: Date?,
        val responses: List<ProductReviewResponse>,
        val photos: List<ProductReviewPhoto>,
        val feedbackCount: Int?,
        val positiveFeedbackCount: Int?,
        val secondaryRatings: List<SliderRating> )
