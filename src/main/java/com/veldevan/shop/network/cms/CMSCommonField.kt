/*
 * Field-name keys shared by CMS entries; CMSContentEntry.parse matches incoming field keys against
 * each of these constants.
 */
package com.veldevan.shop.network.cms

class CMSCommonField {
    companion object {
        const val imageUrl = "imageUrl"
        const val videoUrl = "videoUrl"
        const val description = "description"
        const val title = "title"
        const val variant = "variant"
        const val appAccessibilityId = "appAccessibilityId"
    }
}
