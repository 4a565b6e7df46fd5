package app.season.landscape

import app.landscape2.Landscape

/**
 * The root of a landscape's parts: its season group, which shows the landscape's sprite tree of
 * the season; the parts added to it find their pictures in that tree.
 */
open class LandscapeRoot : SpriteTreeSeasonBook("season") {
    init {
        setDobName(null)
    }

    /** Binds the root to [landscape] before its parts are added; [layer] is the holder's layer, which the view does not keep. */
    fun attachTo(landscape: Landscape, layer: Int) {
        this.landscape = landscape
    }
}

typealias SeasonLandscapeRoot = LandscapeRoot
