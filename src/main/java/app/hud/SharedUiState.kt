package app.hud

import rs.lib.mp.pixi.DisplayObject

/**
 * What the controls of one stage share: the object pointer events are aimed at (null when none)
 * and the time the screen shows, ms GMT.
 */
class SharedUiState {
    var pointerTarget: DisplayObject? = null
        private set

    var shownTime = 0L
        private set

    fun setTarget(value: DisplayObject?) {
        pointerTarget = value
    }

    fun setTime(value: Long) {
        shownTime = value
    }
}
