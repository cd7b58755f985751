/*
 * Only underscores change and case is kept: "zh_Hant_TW" becomes "zh-Hant-TW".
 */
package com.selviren.mobile.sdk.base.analytics.util

/**
 * Turns an Android locale ("en_US") into the form the config file uses ("en-US").
 */
internal object LocaleFormatter {
    fun formatLocale(locale: String): String = locale.replace('_', '-')
}
