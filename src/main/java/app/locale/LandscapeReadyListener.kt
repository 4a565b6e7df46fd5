/*
 * Waits for the landscape's season load to end, unregisters itself so it fires only once, then
 * passes the stored action to ShotController.captureWithLandscape.
 */
package app.locale

import action.Action
import app.landscape2.Landscape
import rs.core.event.EventListener

internal class LandscapeReadyListener(
    private val landscape: Landscape,
    private val controller: ShotController,
    private val action: Action?,
) : EventListener<Any?> {
    override fun onEvent(value: Any?) {
        landscape.seasonLoadFinished.remove(this)
        controller.captureWithLandscape(action)
    }
}
