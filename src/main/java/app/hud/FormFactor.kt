package app.hud

/** The kind of screen a HUD is laid out for (phone, tablet, TV), as the time bar's weather layer names it. */
typealias FormFactor = DeviceType
