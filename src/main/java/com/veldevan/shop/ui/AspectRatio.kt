/*
 * Stores a width-to-height ratio as one float and offers fixed ratios for carousel cards, campaign
 * cards and a 4:3 default.
 */
package com.veldevan.shop.ui

class AspectRatio(widthRatio: Int, heightRatio: Int) {
    /**
     * toFloat runs before the division, so 4 and 3 give about 1.333 instead of the integer result
     * 1.
     */
    val ratio = widthRatio.toFloat() / heightRatio

    object CarouselCard {
        val ratio162: AspectRatio = AspectRatio(162, 180)
        val ratio268: AspectRatio = AspectRatio(268, 320)
        val ratio335: AspectRatio = AspectRatio(335, 400)
        /**
         * Uses the campaign card ratio of 335:240, about 1.396.
         */
        val campaignRatio: AspectRatio = CampaignCard.ratio240
        private val campaignSquareRatio: AspectRatio = AspectRatio(335, 290)
    }

    object CampaignCard {
        val ratio104: AspectRatio = AspectRatio(335, 104)
        val ratio180: AspectRatio = AspectRatio(335, 180)
        val ratio240: AspectRatio = AspectRatio(335, 240)
        val ratio408: AspectRatio = AspectRatio(335, 408)
    }

    companion object {
        @JvmStatic
        val standard: AspectRatio = AspectRatio(4, 3)
    }
}
