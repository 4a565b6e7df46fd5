package app.landscape2

import rs.core.event.Event

/** Sent by LandscapeView2.onChange when its landscape is replaced. */
class LandscapeSwitchEvent : Event("landscapeSwitch") {
    var oldLandscape: Landscape? = null
    var newLandscape: Landscape? = null
}
