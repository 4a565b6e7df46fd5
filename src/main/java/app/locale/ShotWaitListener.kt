/*
 * Passes a season-load-finished event to ShotController.captureAfterWait, which reapplies the geo
 * id and rechecks loading.
 */
package app.locale

import action.Action
import rs.core.event.EventListener

internal class ShotWaitListener(
    private val controller: ShotController,
    private val action: Action?,
) : EventListener<Any?> {
    override fun onEvent(event: Any?) {
        controller.captureAfterWait(action)
    }
}
