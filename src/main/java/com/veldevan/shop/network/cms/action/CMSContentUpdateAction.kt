/*
 * Builds an AuthAction of type CmsContentUpdate from a CMS content source, with null authority,
 * calling context and parent, and hands the callback on as the listener. It keeps the content
 * type, slugs and tags as its own properties.
 */
package com.veldevan.shop.network.cms.action

import com.veldevan.shop.model.CMSContentSource
import com.veldevan.shop.network.AuthAction
import com.veldevan.shop.network.cms.CMSContentType

class CMSContentUpdateAction(
    dataObject: CMSContentSource,
    val contentType: CMSContentType? = null,
    contentId: String? = null,
    slugs: List<String> = mutableListOf<String>(),
    tags: Set<Tag> = hashSetOf<Tag>(),
    callback: AuthAction.Callback? = null
): AuthAction(
    type = AuthAction.AuthActionType.CmsContentUpdate,
    dataObject = dataObject,
    authority = null,
    callingContext = null,
    parent = null,
    listener = callback
) {
    // contentId and callback are stored as given
    val contentId: String? = contentId
    val slugs: List<String> = slugs
    val tags = tags
    val callback: AuthAction.Callback? = callback
    /**
     * Starts false, so hasChanges reports no changes until a caller sets this flag.
     */
    var isEnabled = false;

    fun hasChanges() = isEnabled

    enum class Tag {
        TargetApp
    }
}
