/*
 * Supplies the configured shipping help URL, read again on every access.
 */
package com.veldevan.shop

import com.veldevan.shop.model.Config

class ShippingHelpUrlProvider : StringProvider {
    override val url: String
        get() = Config.instance.shippingHelpUrl
}
