package com.selviren.mobile.sdk.component.base

import com.selviren.mobile.sdk.component.SdkComponent
import com.selviren.mobile.sdk.common.io.asset.manager.initscript.InitScript as InitScriptComponent
import com.selviren.mobile.sdk.kpwrapper.component.KpWrapperComponent
import com.selviren.mobile.sdk.messagebridge.component.MessageBridgeComponent

/**
 * Holds the controllers which are needed in the SDK.
 */
internal class DefaultComponent(

    parentComponent: SdkComponent

) : ComponentBase(parentComponent) {

    /**
     * The secondary controller of the SDK
     */
    override val secondaryController: KpWrapperComponent =
        synchronized(KpWrapperComponent) {
            // The lock on the KpWrapperComponent companion makes the check and set atomic. The
            // first instance created becomes the shared one; later ones are used only by their own
            // component.
            KpWrapperComponent.create(this)
        }

    /**
     * The primary controller of the SDK
     */
    override val primaryController: InitScriptComponent =
        InitScriptComponent.getOrCreate(this)

    /**
     * The tertiary controller of the SDK
     */
    override val tertiaryController: MessageBridgeComponent =
        MessageBridgeComponent.create(this)
}
