/*
 * Tracks whether this part should be active: it is active while the day's moment is available for
 * kind 1 and the context is enabled. The state is rechecked on attach and on all or day updates,
 * and detaching forces it inactive.
 */
package app.landscape.town

import app.landscape2.LandscapePart
import scene.UpdateDelta

class ToggleLandscape : LandscapePart() {

    override fun onAttach() {
        updateActive()
    }

    override fun onDetach() {
        // Deactivation runs only from the active state, so repeated detaches do nothing.
        if (!active) return

        active = false
        onDeactivate2()
    }

    override fun onUpdate(delta: UpdateDelta) {
        if (!delta.all && !delta.day) return

        updateActive()
    }

    private fun updateActive() {
        val context = context
        val isActive = context.getMomentDay().isAvailableFor(1) && context.isEnabled()
        // Hooks fire only on a real change, never twice in a row.
        if (active == isActive) {
            return
        }

        active = isActive
        if (isActive) {
            onActivate()
        } else {
            onDeactivate2()
        }
    }

    private fun onActivate() {
    }

    private fun onDeactivate2() {
    }

    /**
     * Starts false, so an attach that finds the conditions unmet calls no hook.
     */
    private var active: Boolean = false
}
