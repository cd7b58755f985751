/*
 * Password sign-in runs in two steps. First, the lazily built authentication client exchanges the
 * credentials for a session token inside a state handler. Then a fresh OIDC AuthClient signs in
 * with that token. Both Okta clients and the OIDC configuration are built on first use from
 * Config, so Config must already hold the Okta settings at the first call. An
 * AuthenticationException is turned into a failed action with error domain error.app.okta and a
 * reason code, and the call returns null.
 */
package com.veldevan.shop.service

import android.content.Context
import com.okta.authn.sdk.AuthenticationException
import com.okta.authn.sdk.AuthenticationStateHandlerAdapter
import com.okta.authn.sdk.resource.AuthenticationResponse
import com.okta.authn.sdk.resource.FactorType
import com.okta.commons.http.authc.RequestAuthenticator
import com.okta.commons.http.config.BaseUrlResolver
import com.okta.oidc.OIDCConfig
import com.okta.oidc.Tokens
import com.okta.oidc.clients.AuthClient
import com.okta.oidc.clients.web.WebAuthClient
import com.okta.sdk.authc.credentials.ClientCredentials
import com.okta.sdk.impl.api.ClientCredentialsResolver
import com.okta.sdk.impl.config.ClientConfiguration
import com.veldevan.kernel.AppError
import com.veldevan.kernel.Logger
import com.veldevan.shop.model.Config
import com.veldevan.shop.model.DataObject
import com.veldevan.shop.network.AuthAction
import com.veldevan.shop.network.CustomAuthenticationClient
import com.veldevan.shop.network.ShapeOktaOkHttpClient

/**
 * Okta sign-in: the authentication API checks user name and password and gives a session token,
 * which the OIDC client trades for tokens. Requests of both go through the Shape hooks
 * (CustomAuthenticationClient, ShapeOktaOkHttpClient). The access token then logs in to ATG.
 */
class OktaService : IService {

    /**
     * Lazy. In this class it is used only to clear the session on sign-out, and its first use also
     * builds oidcConfig.
     */
    val webAuthClient: WebAuthClient by lazy { WebAuthClient(oidcConfig, ShapeOktaOkHttpClient()) }

    // Built on first use too: the Okta settings come with the configuration loaded after start.
    private val oidcConfig: OIDCConfig by lazy {
        OIDCConfig.Builder()
            .clientId(Config.instance.oktaClientId)
            .redirectUri(Config.instance.oktaRedirectUri)
            .scopes("openid", "profile", "offline_access")
            .discoveryUri(Config.instance.oktaOrgUrl + "/oauth2/default")
            .create()
    }

    // Built on first use, so a start without Okta settings does not fail.
    private val authenticationClient: CustomAuthenticationClient by lazy {
        val orgUrl = Config.instance.oktaOrgUrl
        CustomAuthenticationClient(ClientConfiguration().apply {
            // The org URL is read once, when the client is built; a later change in Config does
            // not reach this client.
            baseUrlResolver = BaseUrlResolver { orgUrl }
            // the authentication API takes no API token (as the SDK's own builder sets up)
            clientCredentialsResolver = ClientCredentialsResolver { ClientCredentials<String> { null } }
            requestAuthenticator = RequestAuthenticator { }
        })
    }

    override fun initialize(context: Context) {}

    /**
     * Signs in with user name and password and returns the client that holds the tokens. A
     * refused sign-in fails the action and returns null; a client whose token exchange failed
     * holds no tokens.
     */
    fun signIn(action: AuthAction, email: String?, password: String?): AuthClient? {
        // A missing user name or password fails the action before any network call.
        if (email == null || password == null) {
            action.failWithError(AppError(action.sessionKey, "error.app.okta", "missing_credentials"))
            return null
        }
        var sessionToken: String? = null
        try {
            // The handler runs inside authenticate, before it returns, so sessionToken is already
            // set when it is read below. Only the success state sets it.
            authenticationClient.authenticate(email, password.toCharArray(), null, object : AuthenticationStateHandlerAdapter() {
                override fun handleSuccess(successResponse: AuthenticationResponse) {
                    sessionToken = successResponse.sessionToken
                }

                // Unknown states are swallowed; they leave the token null, so the check below
                // fails the action.
                override fun handleUnknown(unknownResponse: AuthenticationResponse) {
                }
            })
        } catch (e: AuthenticationException) {
            Logger.w(oktaServiceTag, "Okta authentication failed", e)
            // Okta's message is used when there is one; otherwise the session key is used.
            action.failWithError(AppError(e.message ?: action.sessionKey, "error.app.okta", "authentication_failed"))
            return null
        }
        val token = sessionToken
        // Reached when authentication returned without reaching the success state.
        if (token == null) {
            action.failWithError(AppError(action.sessionKey, "error.app.okta", "missing_session_token"))
            return null
        }
        // A new AuthClient for each sign-in: each call's tokens live in the client it returns, not
        // in this service.
        val authClient = AuthClient(oidcConfig, ShapeOktaOkHttpClient())
        authClient.signIn(token)
        return authClient
    }

    fun login(action: AuthAction, userName: String?, password: String?): AuthClient? = signIn(action, userName, password)

    /**
     * A null client, or a session that holds no tokens, gives null.
     */
    fun getTokens(authClient: AuthClient?): Tokens? = authClient?.sessionClient?.tokens

    fun requestTokens(authClient: AuthClient?): Tokens? = getTokens(authClient)

    /** Ends the Okta session on this device; the action succeeds. */
    fun signOut(action: AuthAction) {
        // Touching webAuthClient here builds it on first use, and it clears only that client's
        // session.
        webAuthClient.sessionClient.clear()
        action.succeed()
    }

    /** Asks Okta to send a password reset email; the action succeeds or fails with Okta's message. */
    fun resetPassword(email: String?, action: AuthAction) {
        if (email == null) {
            action.failWithError(AppError(action.sessionKey, "error.app.okta", "missing_email"))
            return
        }
        try {
            authenticationClient.recoverPassword(email, FactorType.EMAIL, null, object : AuthenticationStateHandlerAdapter() {
                override fun handleUnknown(unknownResponse: AuthenticationResponse) {
                }
            })
            // Reached only when recoverPassword returned without throwing; whatever state it
            // returned in counts as success.
            action.succeed()
        } catch (e: AuthenticationException) {
            action.failWithError(AppError(e.message ?: action.sessionKey, "error.app.okta", "password_reset_failed"))
        }
    }

    override fun start() {}
    override fun resume() {}
    override fun pause() {}
    override fun detach() {}
    override fun release() {}
    override fun onDataChanged(postExecute: Boolean, delta: DataObject) {}

    companion object {
        /**
         * Both accessors throw NullPointerException while oktaService is null.
         */
        val instance: OktaService
            @JvmName("requireInstance") get() = oktaService!!

        @JvmStatic
        fun getInstance(): OktaService = oktaService!!
    }
}
