/*
 * Supplies the same executor chain as the authentication client, with retry around the custom
 * shape executor around OkHttp, to code that obtains executors through RequestExecutorFactory.
 */
package com.veldevan.shop.network

import com.okta.commons.http.RequestExecutor
import com.okta.commons.http.RequestExecutorFactory
import com.okta.commons.http.RetryRequestExecutor
import com.okta.commons.http.config.HttpClientConfiguration
import com.okta.commons.http.okhttp.OkHttpRequestExecutor

class CustomRequestExecutorFactory : RequestExecutorFactory {

    override fun create(configuration: HttpClientConfiguration?): RequestExecutor {
        return RetryRequestExecutor(
                configuration,
                CustomShapeRequestExecutor(OkHttpRequestExecutor(configuration))
        )
    }
}
