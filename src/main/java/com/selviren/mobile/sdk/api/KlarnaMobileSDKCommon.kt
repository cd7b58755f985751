/*
 * Holds the process-wide Application; KlarnaPaymentView sets it from its context only while it is
 * still null.
 */
package com.selviren.mobile.sdk.api

import android.app.Application

/**
 * Settings shared by every view of the SDK. The application is taken from the first view's context
 * when the host has not set it.
 */
object KlarnaMobileSDKCommon {

    @JvmStatic
    var application: Application? = null
}
