/*
 * Authentication client whose requests run through RetryRequestExecutor wrapped around
 * CustomShapeRequestExecutor, which wraps the OkHttp executor, so each retry attempt passes
 * through the custom headers and hooks again.
 */
package com.veldevan.shop.network

import com.okta.authn.sdk.impl.client.DefaultAuthenticationClient
import com.okta.commons.http.RequestExecutor
import com.okta.commons.http.RetryRequestExecutor
import com.okta.commons.http.okhttp.OkHttpRequestExecutor
import com.okta.sdk.impl.config.ClientConfiguration

class CustomAuthenticationClient(clientConfiguration: ClientConfiguration) :
        DefaultAuthenticationClient(clientConfiguration) {
    override fun createRequestExecutor(clientConfiguration: ClientConfiguration): RequestExecutor {
        return RetryRequestExecutor(
                clientConfiguration,
                CustomShapeRequestExecutor(OkHttpRequestExecutor(clientConfiguration))
        )
    }
}
