/*
 * Supplies the configured privacy policy URL, read again on every access.
 */
package com.veldevan.shop

import com.veldevan.shop.model.Config

class PrivacyPolicyUrlProvider : StringProvider {
    override val url: String
        get() = Config.instance.privacyPolicyUrl
}
