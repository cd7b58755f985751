/*
 * Builds the financial-incentives link by appending an anchor to the configured privacy policy
 * URL.
 */
package com.veldevan.shop

import com.veldevan.shop.model.Config

class FinancialIncentivesUrlProvider : StringProvider {
    override val url: String
        get() = Config.instance.privacyPolicyUrl + "#NoticeOfFinancialIncentives"
}
