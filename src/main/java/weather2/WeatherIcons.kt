package weather2

import platform.ResourceLocator
import rs.lib.mp.pixi.DpiUtils

/** The weather icon atlas of a screen density (composition, an index of DpiUtils' folders). */
object WeatherIcons {
    fun atlasPath(composition: Int): ResourceLocator =
        ResourceLocator(DpiUtils.resolutionFolders()[composition] + "/weather_icons.png")

    fun atlasName(composition: Int): ResourceLocator =
        ResourceLocator(DpiUtils.resolutionFolders()[composition] + "/weather_icons.bin")
}
