package platform

import action.Action

/** Tells whether the host has loaded, and runs code once it has. */
interface HostReadyGate {
    fun isReady(): Boolean

    fun whenReady(onReady: Action)
}
