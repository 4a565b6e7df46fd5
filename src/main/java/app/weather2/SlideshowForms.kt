package app.weather2

import app.landscape2.Landscape
import app.location.LocationInfo
import app.location.LocationModel
import sky.Sky
import app.screen2.LandscapeHudView
import app.sky.SkyContainer
import app.sky.SkyView
import moment.MomentModel

/** The shown place's info, which the slideshow renames. */
internal val LocationModel.info: LocationInfo get() = requireInfo()

/** The place the moment is of (location). */
internal val MomentModel.locationModel: LocationModel get() = location

/** The sky part's view, whose display the slideshow hides. */
internal val SkyContainer.stage: SkyView get() = getSkyView()

/** The sky's display (sky). */
internal val SkyView.rootDisplay: Sky get() = sky

/** The landscape the HUD shows. */
internal val LandscapeHudView.landscape: Landscape get() = getLandscape()
