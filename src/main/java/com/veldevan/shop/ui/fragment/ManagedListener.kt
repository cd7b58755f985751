package com.veldevan.shop.ui.fragment

/**
 * Listener registered with a service, which has to be cleared from that service again.
 */
interface ManagedListener {
    /** Registers the listener with the service it listens to.  */
    fun register()

    /** Destroys the listener and unregisters it from any service where it's registered.  */
    fun destroy()

    /** Unregisters the listener from a service where it is a registered listener.  */
    fun unregister()
}
