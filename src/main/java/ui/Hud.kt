package ui

/** The window's HUD as the window sees it: listeners hear when it changes (shown or hidden). */
interface Hud {
    fun interface Listener {
        fun onChange(value: Boolean)
    }
}
