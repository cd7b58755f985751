package com.selviren.mobile.sdk.component

/**
 * Extended variant of [SdkComponent].
 */
internal interface ExtendedComponent : SdkComponent {

}
