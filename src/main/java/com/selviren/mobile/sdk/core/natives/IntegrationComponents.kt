package com.selviren.mobile.sdk.core.natives

/**
 * The views and callbacks of the integration (payment view, checkout ...) the delegates work with.
 */
internal interface IntegrationComponents
