package com.selviren.mobile.sdk.core.natives.delegates

/**
 * Fullscreen messages of a web view the SDK owns: the payment view's own web view grows in place,
 * so each is only acknowledged.
 */
internal class SDKMovingFullscreenDelegate : MovingFullscreenDelegate()
