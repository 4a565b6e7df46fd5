package app.indicators

import app.hud.Control
import id.LandscapeContext

/**
 * Settings of a particle fountain over the landscape (hearts rising from the land): the area is
 * the control's bounds, particles are [textureName] sprites scaled between [minScale] and
 * [maxScale], [particleCount] at a time, for [duration] ms.
 */
class ParticleFountain(val context: LandscapeContext) : Control() {
    var textureName: String? = null
    var minScale = 1f
    var maxScale = 1f

    /** Alpha of the particles. */
    var alphaLevel = 1f
    var duration = 0L
    var particleCount = 0
}
