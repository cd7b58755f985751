/*
 * Authority for product assortment actions: performAction hands each ProductAssortmentAction to
 * ProductAssortmentAPI, which runs it through the commerce authority, and any other action type
 * fails with wrong_type. Its base URL comes from the commerce authority's, cut down to scheme,
 * host and port, and buildApiUrl appends a relative path to it. When the Lucidworks assortments
 * flag is on, shouldIgnore returns true for assortment actions. Requests carry the inherited
 * headers plus a JSON Accept header.
 */
package com.veldevan.shop.network.productAssortmentAPI

import com.veldevan.kernel.AppError
import com.veldevan.kernel.HttpRequest
import com.veldevan.kernel.Logger
import com.veldevan.shop.model.Config
import com.veldevan.shop.network.AuthAction
import com.veldevan.shop.network.AuthAction.AuthActionType
import com.veldevan.shop.network.Authority
import com.veldevan.shop.network.Network
import com.veldevan.shop.network.atgapi.ATGAuthority
import java.net.MalformedURLException
import java.net.URL

internal class ProductAssortmentAuthority : Authority("ProductAssortmentAuthority") {
    /**
     * Failures use the given message, or the authority's default error message, under the code
     * unexpected_response_code.
     */
    override fun failWithResponse(action: AuthAction, request: HttpRequest, message: String?, reportApiError: Boolean) {
        action.failWithError(AppError(message ?: getErrorMessage(action), "unexpected_response_code", request))
    }

    override fun shouldIgnore(action: AuthAction): Boolean {
        if (Config.instance.isLucidworksAssortmentsEnabled()) {
            return action.type == AuthActionType.ProductAssortment
        }
        return false
    }

    override fun performAction(action: AuthAction) {
        when (action.type) {
            AuthActionType.ProductAssortment -> {
                val assortmentAction = action as? ProductAssortmentAction
                if (assortmentAction == null) {
                    action.failWithError(
                        AppError(
                            action.sessionKey,
                            "wrong_type",
                            "Action is not supported: $action",
                            true,
                        ),
                    )
                    return
                }
                ProductAssortmentAPI.clearAllFilters(assortmentAction)
            }
            else -> action.failWithError(
                AppError(
                    action.sessionKey,
                    "wrong_type",
                    "Action is not supported: $action",
                    true,
                ),
            )
        }
    }

    override fun buildApiUrl(relativePath: String): URL? {
        var apiUrl: URL? = null
        try {
            apiUrl = URL("${getBaseUrl()}/${relativePath}")
        } catch (e: MalformedURLException) {
            Logger.e(this, "Failed to create URL", e)
        }
        return apiUrl
    }

    override fun addHeaders(request: HttpRequest, action: AuthAction) {
        super.addHeaders(request, action)
        request.setHeader("Accept", "application/json")
    }

    /**
     * Actions for the same fusion id and campaign share a key, e.g. "abc:7", or "abc:null" without
     * a campaign.
     */
    override fun getActionKey(action: AuthAction): String {
        return when (action) {
            is ProductAssortmentAction -> "${action.fusionId}:${action.campaignId}"
            else -> super.getActionKey(action)
        }
    }

    override fun getBaseUrl(): String? {
        val authority = Network.getInstance().findAuthority(ATGAuthority::class.java.simpleName) as ATGAuthority
        val url = try {
            URL(authority.getBaseUrl())
        } catch (ignore: MalformedURLException) {
            null
        }
        // Strip the path so only the scheme, host and port of the ATG API URL remain
        return url?.let {
            val path = it.path
            if (path.isNullOrEmpty()) {
                it.toString()
            } else {
                "${it.protocol}://${it.authority}"
            }
        }
    }
}
