package app.preload

import app.location.LocationModel
import moment.MomentModel
import debug.DebugFlags
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.moment.MomentController

class MainMomentHolder (clientItem: String) {
    /** The location the window shows. */
    fun location(): LocationModel = locationModel

    var locationModel: LocationModel
        private set
    val mainMomentModel: MomentModel
    val momentController: MomentController

    /** locationModel and mainMomentModel, as the wallpaper names them. */
    val location: LocationModel get() = locationModel
    val momentModel: MomentModel get() = mainMomentModel

    /**
     * The location model is created before the moment model that reads it, and the controller
     * wraps that model's moment.
     */
    init {
        val locationManager = YoModel.locationManager
        locationModel = LocationModel()
        mainMomentModel = MomentModel(this.locationModel, "main moment model")
        momentController = MomentController(mainMomentModel.moment)
        this.mainMomentModel.momentDay.debugSeasonId = YoModel.debugSeasonId
        val locationInfo = this.mainMomentModel.astro
        locationInfo.setDebugWeather(YoModel.debugWeather)
        this.applyDebugFlags(true)
        this.mainMomentModel.weather.isEnabled = true
    }

    /** The window's content runs (true) or is stopped: the moment model follows its location only while it plays. */
    fun setPlay(value: Boolean) {
        mainMomentModel.setActive(value)
    }

    /**
     * Released in the reverse order of creation.
     */
    fun release() {
        this.momentController.dispose()
        this.mainMomentModel.dispose()
        this.locationModel.dispose()
    }

    /**
     * DebugFlags.forceDisabled overrides the argument and turns astro and weather auto update off.
     */
    fun applyDebugFlags(z: Boolean) {
        var z = z
        if (DebugFlags.forceDisabled) {
            z = false
        }
        val options = this.locationModel.options
        options.astro.setEnabled(z)
        options.weather.setAutoUpdate(z)
    }

    /** The main moment model, as the slideshow's scripts name it. */
    val landscapeConfig: MomentModel get() = mainMomentModel
}
