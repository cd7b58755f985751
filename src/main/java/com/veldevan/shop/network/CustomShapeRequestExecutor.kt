/*
 * Decorates another RequestExecutor. Before delegating, it hands the request to
 * ShapeSecurityService, sets User-Agent, origin and, when configured, bypass headers, and logs the
 * URL and header keys. The response is passed to ShapeSecurityService before it is returned.
 */
package com.veldevan.shop.network

import com.veldevan.kernel.Logger
import com.veldevan.shop.model.Config
import com.veldevan.shop.service.ShapeSecurityService
import com.okta.commons.http.Request
import com.okta.commons.http.RequestExecutor
import com.okta.commons.http.Response

class CustomShapeRequestExecutor(private val requestExecutor: RequestExecutor) : RequestExecutor {


    override fun executeRequest(request: Request?): Response {
        ShapeSecurityService.getInstance().onOktaRequest(request)
        request?.headers?.set("User-Agent",Network.getInstance().defaultAuthority.userAgent)
        if (Config.instance.shapeStageBypassEnabled) {
            request?.headers?.set("x-ShapeBypass", "1")
        }
        request?.headers?.set("x-Origin","Android")
        // A null request skips the header setting and logging but is still handed to the wrapped
        // executor.
        if (request != null) {
            Logger.d("CustomRequestExecutor","executeRequest ${request.resourceUrl}")
            // Header values may carry credentials, so only the keys are logged
            request.headers.entries.forEach { map ->
                Logger.d("CustomRequestExecutor","header key: ${map.key}")
            }
        }

        // apply returns the wrapped executor's own response unchanged once the hook has seen it.
        return requestExecutor.executeRequest(request).apply {
            ShapeSecurityService.getInstance().onOktaResponse(this)
        }
    }
}
