/*
 * Adds an Okta bearer token to order API requests made by actions that need login. It does so only
 * while Okta login and appending its token to orders are both enabled. The token is taken from the
 * credentials' stored value, or else from the Okta web session, or else from a token request after
 * a fresh login with the stored user name and password. Requests that already carry an
 * Authorization header are left as they are.
 */
package com.veldevan.shop.network.atgapi

import com.veldevan.kernel.HttpRequest
import com.veldevan.shop.model.Config
import com.veldevan.shop.network.AuthAction
import com.veldevan.shop.network.AuthCredentials
import com.veldevan.shop.service.OktaService
import com.okta.oidc.Tokens
import com.okta.oidc.clients.AuthClient
import java.net.URL

fun ATGAuthority.handleOktaAuthorization(request: HttpRequest, action: AuthAction) {
    if (!Config.instance.isOktaLoginEnabled) return

    if (!Config.instance.isAppendOktaAccessTokenToOrderEnabled) return

    val orderApiUrl: URL? = buildApiUrl("order/")

    if (requiresLogin(action)) {
        val requestUrl: URL? = request.url
        // A request counts as an order call when its URL text contains the full order base URL
        // text; a null on either side means no match.
        val isOrderRequest = requestUrl != null && orderApiUrl != null && requestUrl.toString().contains(orderApiUrl.toString())
        if (isOrderRequest && !request.hasHeader("Authorization")) {
            val credentials: AuthCredentials = action.credentials
            var accessToken: String? = credentials.accessToken
            // Without a stored token, use the Okta session token or sign in with the stored user name and password
            if (accessToken.isNullOrEmpty()) {
                var authClient: AuthClient? = credentials.authClient
                val userName = credentials.userName
                val password = credentials.password
                var sessionToken: String? = null
                if (authClient == null && !userName.isNullOrEmpty() && !password.isNullOrEmpty()) {
                    val tokens: Tokens? = OktaService.instance.webAuthClient.sessionClient.tokens
                    sessionToken = tokens?.accessToken
                    if (sessionToken == null)
                        authClient = OktaService.instance.login(AuthAction(AuthAction.AuthActionType.Login), userName, password)
                }
                // Without an auth client and without both a user name and a password, nothing
                // yields a token and no header is set.
                accessToken = sessionToken ?: authClient?.let { OktaService.instance.requestTokens(it)?.accessToken }
            }

            if (accessToken != null) {
                request.setAuthorization(HttpRequest.AuthenticationScheme.BEARER, accessToken)
            }
        }
    }
}
