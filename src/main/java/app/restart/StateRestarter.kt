/*
 * Binds a state registry to an owner's lifecycle and moves saved state into and out of it. attach
 * must run while the owner is still INITIALIZED, or it throws. performRestore attaches on its
 * first call and must come before the owner reaches STARTED.
 */
package app.restart

import android.os.Bundle
import androidx.lifecycle.Lifecycle

class StateRestarter private constructor(private val owner: RestartOwner) {
    private var restored = false
    val registry = StateRegistry()

    fun attach() {
        if (owner.lifecycle.currentState != Lifecycle.State.INITIALIZED) {
            throw IllegalStateException("Restarter must be created only during owner's initialization stage")
        }
        owner.lifecycle.addObserver(RestartObserver(owner))
        registry.attach(owner.lifecycle)
        // Marks attachment as done, so that performRestore does not attach a second time.
        restored = true
    }

    fun performRestore(savedState: Bundle?) {
        if (!restored) {
            attach()
        }
        val lifecycle = owner.lifecycle
        check(!lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) { "performRestore cannot be called when owner is ${lifecycle.currentState}" }
        registry.performRestore(savedState)
    }

    fun performSave(outBundle: Bundle) {
        registry.performSave(outBundle)
    }

    companion object {
        @JvmStatic
        fun create(owner: RestartOwner) = StateRestarter(owner)
    }
}
