package app.screen2

import rs.core.event.EventSignal

/**
 * The HUD panel's display state. [mode] 1 marks the HUD as browsing a moment other than now;
 * [onModeChange] fires when the mode changes, [onChange] on any change of the state.
 */
class HudModel {
    val onChange = EventSignal()
    val onModeChange = EventSignal()

    var mode = 0
        set(value) {
            if (field == value) return
            field = value
            onModeChange.dispatch()
            onChange.dispatch()
        }
}
