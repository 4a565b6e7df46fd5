/*
 * Keeps no-argument callbacks in the order they were added and runs each of them whenever dispatch
 * is called.
 */
package app.screen2

/** Callbacks run when the HUD's state changes. */
class StateCallbacks {
    private val callbacks = ArrayList<() -> Unit>()

    fun addCallback(callback: () -> Unit) {
        callbacks.add(callback)
    }

    fun removeCallback(callback: () -> Unit) {
        callbacks.remove(callback)
    }

    fun dispatch() {
        // Iterates over a copy, so a callback that adds or removes callbacks does not change the
        // current run.
        callbacks.toList().forEach { it() }
    }
}
