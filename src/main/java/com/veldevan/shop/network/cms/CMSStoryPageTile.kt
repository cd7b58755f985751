/*
 * Holds the storyHub field key, which CMSContentEntry.parse matches to fill associatedHub.
 */
package com.veldevan.shop.network.cms

class CMSStoryPageTile {
    companion object {
        const val storyHub = "storyHub"
    }
}
