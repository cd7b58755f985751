/*
 * Provides a ComponentBase whose three controllers are always null. It still exposes the
 * accessor-backed managers, but releaseControllers only fetches the config.
 */
package com.selviren.mobile.sdk.component.base

import com.selviren.mobile.sdk.component.SdkComponent
import com.selviren.mobile.sdk.common.io.asset.manager.initscript.InitScript as InitScriptComponent
import com.selviren.mobile.sdk.kpwrapper.component.KpWrapperComponent
import com.selviren.mobile.sdk.messagebridge.component.MessageBridgeComponent

/**
 * Component without any controllers.
 */
internal class EmptyComponent(

    parentComponent: SdkComponent

) : ComponentBase(parentComponent) {

    override val primaryController: InitScriptComponent? = null
    override val secondaryController: KpWrapperComponent? = null
    override val tertiaryController: MessageBridgeComponent? = null
}
