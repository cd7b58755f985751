/*
 * Authority for CMS content update actions: performAction passes a CMSContentUpdateAction to
 * CMSContentUpdateAPI.syncContent and fails every other action with wrong_type. addHeaders sets a
 * bearer token from the action's CMSContentSource, using the preview token when preview is enabled
 * in Config. It fails the action when the source or the chosen token is missing. Failed responses
 * become unexpected_response_code errors.
 */
package com.veldevan.shop.network.cms

import com.veldevan.kernel.AppError
import com.veldevan.kernel.HttpRequest
import com.veldevan.shop.model.CMSContentSource
import com.veldevan.shop.model.Config
import com.veldevan.shop.network.AuthAction
import com.veldevan.shop.network.AuthAction.AuthActionType
import com.veldevan.shop.network.Authority
import com.veldevan.shop.network.cms.action.CMSContentUpdateAction
import com.veldevan.shop.network.cms.api.CMSContentUpdateAPI

/**
 * Handles CMS content update actions.
 */
class CMSAuthority : Authority("CMSAuthority") {

    /**
     * Uses the given message, or the default from getErrorMessage when that message is null.
     */
    override fun failWithResponse(action: AuthAction, request: HttpRequest, errorMessage: String?, retried: Boolean) {
        action.failWithError(AppError(errorMessage ?: getErrorMessage(action), "unexpected_response_code", request))
    }

    /**
     * Returns true only for CmsContentUpdate, the single action type that performAction handles.
     */
    override fun shouldIgnore(action: AuthAction): Boolean {
        return action.type == AuthActionType.CmsContentUpdate
    }

    override fun performAction(action: AuthAction) {
        when (action.type) {
            AuthActionType.CmsContentUpdate -> {
                var contentfulAction = action as? CMSContentUpdateAction
                if (contentfulAction != null) {
                    CMSContentUpdateAPI.syncContent(contentfulAction)
                } else {
                    action.failWithError(AppError(action.sessionKey, "wrong_type", "ContentfulAction type required for $action", true))
                }
            }
            else -> {
                action.failWithError(AppError(action.sessionKey, "wrong_type", "Action is not supported: $action", true))
            }
        }
    }

    override fun addHeaders(request: HttpRequest, action: AuthAction) {
        // Base headers are added first and the Authorization and Content-Type headers come after
        // them; each failure path returns without setting either one.
        super.addHeaders(request, action)

        val source = action.dataObject as? CMSContentSource
        if (source == null) {
            action.failWithError(AppError(action.sessionKey, "missing_contentful_token", "CMContentSource missing for action $action", true))
            return
        }

        var token: String? = if (Config.instance.contentfulPreviewEnabled) source.apiTokenPreview else source.apiToken
        if (token == null) {
            action.failWithError(AppError(action.sessionKey, "missing_contentful_token", "API token missing for action $action", true))
            return
        }

        request.setAuthorization(HttpRequest.AuthenticationScheme.BEARER, token)
        request.setHeader("Content-Type", "application/json")
    }
}
