package app.screen

import rs.core.event.EventSignal

/**
 * Whether the user has panned the landscape away from its home view; while panned, the header
 * may show an Up button that brings the view back.
 */
class LandscapeNavigator {
    val panStateEvent = EventSignal()

    var isPanned = false
        set(value) {
            if (field == value) return
            field = value
            panStateEvent.dispatch()
        }

    fun isShowUpAllowed(): Boolean = isPanned
}
