package overlay

import rs.core.event.EventSignal

/**
 * What the window tells a landscape controller about its landscape view: the tilt the parallax
 * manager reads from the device; onChange fires when it changes.
 */
class LandscapeOverlay {
    val onChange = EventSignal()

    val parallaxManager = ParallaxManager()

    class ParallaxManager {
        /** Tilt about the x and y axes. */
        val tiltAngles = FloatArray(2)
    }
}
