/*
 * Ranking size choices: Top3 caps at three, All at a configured regional limit.
 */
package com.veldevan.shop.model

enum class ProductBestSellerRankingSource {
    Top3,
    All;

    fun getLimit(): Int {
        return when (this) {
            Top3 -> 3
            All -> Config.instance.regionalBestSellersSeeAllLimit
        }
    }
}
