/*
 * Enumerates the CMS content type ids the app recognizes, with each constant carrying its wire
 * string. fromRawvalue finds a constant by linear scan using exact, case-sensitive matching, and
 * returns null for null or unrecognized input.
 */
package com.veldevan.shop.network.cms

/**
 * List of known content types supported by the API.
 */
enum class CMSContentType(val rawValue: String) {
    component("component"),
    image("image"),
    infoCard("infoCard"),
    page("page"),
    numberedList("numberedList"),
    productCarousel("productCarousel"),
    richTextBody("richTextBody"),
    storyHub("storyHub"),
    storyPost("storyPost"),
    titledCollection("titledCollection"),
    video("video"),
    videoCollection("videoCollection");

    companion object {
        fun fromRawvalue(string: String?): CMSContentType? {
            for (value in values()) {
                if (string == value.rawValue) {
                    return value
                }
            }
            return null
        }
    }
}
