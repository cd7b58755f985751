/*
 * Reads the configured do-not-sell URL, giving an empty string when unset.
 */
package com.veldevan.shop

import com.veldevan.shop.model.Config

class LegalDoNotSellUrlProvider : StringProvider {
    override val url: String
        get() = Config.instance.legalDoNotSellPersonalInfoUrl.orEmpty()
}
