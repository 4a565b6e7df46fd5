/*
 * Landscape panel for the wallpaper, styled under its own name and compact unless
 * DebugFlags.showFullPanel is set.
 */
package app.screen2

import app.landscape.ui.LandscapePanel
import app.landscape2.LandscapeView2
import debug.DebugFlags

class WallpaperLandscapePanel(landscapeNest: LandscapeView2) : LandscapePanel(landscapeNest) {

    init {
        if (!DebugFlags.showFullPanel) compactMode = true
    }

    override val styleName: String = "WallpaperLandscapePanel"

    companion object WallpaperLandscapePanelCompanion
}
