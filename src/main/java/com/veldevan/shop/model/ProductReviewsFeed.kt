package com.veldevan.shop.model

class ProductReviewsFeed {

    /**
     * getReviews returns this list itself, so changes made by callers show up here.
     */
    private val reviews: MutableList<ProductReview> = ArrayList()

    /**
     * This is kept apart from reviews.size. addReviews and setReviews never change it.
     */
    private var totalCount = 0

    /**
     * Return the total count of reviews.
     */
    fun getTotalCount() = totalCount

    /**
     * Append [reviews] to the current reviews.
     */
    fun addReviews(reviews: List<ProductReview>) {
        this.reviews.addAll(reviews)
    }

    /**
     * Return the current reviews.
     */
    fun getReviews() = reviews

    /**
     * Replace the current reviews with [reviews].
     */
    fun setReviews(reviews: List<ProductReview>) {
        this.reviews.clear()
        this.reviews.addAll(reviews)
    }

    /**
     * Set the total count of reviews.
     */
    fun setTotalCount(totalCount: Int) {
        this.totalCount = totalCount
    }
}
