package common

import action.Action

/**
 * Resources that become ready later; host activities wait for them before they set up.
 */
interface AsyncResources {
    val isReady: Boolean

    fun runWhenReady(action: Action)
}
