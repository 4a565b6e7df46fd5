/*
 * Runs slideshow scripts one at a time from a fixed cycle and owns the locale used for city names.
 * Construction registers the window with App, picks the "ru" locale and posts a step that renames
 * the session's location and saves it. start() then shows the first script.
 */
package app.weather2

import app.locale.LocaleInfo
import app.locale.LocaleRegistry
import app.location.LocationModel
import app.preload.AppWindow
import platform.Platform
import script.Script
import yo.lib.mp.model.YoModel
import app.preload.MainMomentHolder
import rs.lib.mp.pixi.TextureAtlas

class SlideshowController(val win: AppWindow) {

    private val intervalMs = 5000L

    private var cycleIndex = 0

    private var currentTask: Script? = null

    private val cycle = arrayOf<Script>(
        SummerVillageLandscape(this),
    )

    val localeBundle: LocaleInfo

    init {
        App.setWindow(win)
        val location = win.session.locationModel
        val locale = LocaleRegistry.findLocale("ru")
        Platform.dispatcher().post {
            applyLocationName(location, locale)
        }
        this.localeBundle = locale
        LocaleRegistry.whenLoaded(locale) {
        }
    }

    fun start() {
        showNext()
    }

    fun showNext() {
        currentTask?.stop()
        // The index wraps to 0 only after passing the end, so with one script every call stops and
        // restarts that same script.
        if (cycleIndex == cycle.size) cycleIndex = 0
        val t = cycle[cycleIndex]
        t.start()
        currentTask = t

        cycleIndex++
    }

    private fun applyLocationName(location: LocationModel, locale: LocaleInfo) {
        val info = checkNotNull(location.locationInfo)
        // Throws IllegalStateException if the location has no info or the locale lacks that
        // city-name key.
        info.name = checkNotNull(locale.cityNames["10"])
        info.apply()
        val locationManager = YoModel.locationManager
        locationManager.refresh()
        locationManager.save()
    }

    /** The window's models. */
    val session: MainMomentHolder get() = win.session

    /** The tutorial atlas (its finger picture); null before the window has loaded it. */
    val textureAtlas: TextureAtlas? get() = win.tutorialAtlasTask?.atlas
}
