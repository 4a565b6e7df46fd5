package app.location

import rs.core.event.DeltaEvent
import rs.core.event.EventSignal
import yo.lib.mp.model.YoModel

/**
 * The location a view shows, for [clientItem] (who asks, for the server): its id and info (from
 * [LocationInfoCache]). Changes are dispatched on
 * [changeSignal] as a DeltaEvent carrying a [LocationDelta].
 */
class LocationModel(
    val manager: LocationManager = yo.lib.mp.model.YoModel.locationManager,
    val clientItem: String = "app"
) {
    @JvmField
    val changeSignal = EventSignal()

    var locationId: String? = null
        private set

    private var info: LocationInfo? = null

    private val infoListener: (Any?) -> Unit = { value ->
        val delta = LocationDelta()
        delta.infoDelta = value as? LocationInfoUpdate
        changeSignal.dispatch(DeltaEvent("change", delta))
    }

    fun info(): LocationInfo? = info

    fun locationId(): String? = locationId

    /** The location's own id ("#home" resolved to the home place). */
    fun resolvedId(): String? = manager.resolveId(locationId)

    /** Switches to [id]; its info is the cached one (null while it is not loaded). */
    fun select(id: String?) {
        if (locationId == id && info != null) return
        info?.onChange?.remove(infoListener)
        locationId = id
        if (id != null) alertStateHolder?.select(id)
        val i = LocationInfoCache.get(manager.resolveId(id))
        info = i
        i?.onChange?.add(infoListener)
        val delta = LocationDelta()
        delta.all = true
        delta.idChanged = true
        changeSignal.dispatch(DeltaEvent("change", delta))
        // The new location's weather is read (and loaded) when a moment model showing it validates.
        weather.controller.invalidate()
    }

    /**
     * Selects [id] ("#home" or a location id) once its info is known, loading the info first when
     * the cache lacks it; [callback] runs after the selection (the info stays null when the load
     * failed).
     */
    fun resolve(id: String, callback: () -> Unit) {
        val resolvedId = manager.resolveId(id)
        if (resolvedId == null || LocationInfoCache.get(resolvedId) != null) {
            select(id)
            callback()
            return
        }
        val request = LocationInfoRequest(resolvedId)
        request.clientItem = clientItem
        val task = LocationInfoLoadTask(request)
        task.onFinishCallback = {
            select(id)
            callback()
        }
        task.start()
    }

    /** resolve, in the form the wallpaper calls it. */
    fun select(id: String, callback: () -> Unit) = resolve(id, callback)

    /** The thread the model is used on. */
    val threadGuard: rs.core.thread.ThreadController = app.thread.Clock.threadController

    /** The location's weather: current observation and forecast. */
    val forecast = app.world.LocationForecast()

    /** The server's weather nodes of the location, read into [forecast]. */
    val weather = LocationWeather(this)

    fun getOverrides(): MutableMap<String, kotlinx.serialization.json.JsonObject> = weather.overrides

    fun getWeatherController(): LocationWeather.Controller = weather.controller

    /** A season chosen for the location, instead of the one its weather gives; null for none. */
    var seasonOverride: String? = null

    private val sun = astro.SunCalculator()

    fun requireInfo(): LocationInfo = checkNotNull(info) { "LocationModel.info is null, id=$locationId" }

    fun id(): String? = locationId

    /** The location id with "#home" resolved to the home location's id. */
    fun resolvedLocationId(): String? = manager.resolveId(locationId)

    /** The sun over the location. */
    fun astro(): astro.SunCalculator = sun

    /** The location's offset from GMT, hours. */
    fun timeZone(): Float = requireInfo().offset()

    /** A location shows the current time until a moment is chosen. */
    fun isLive(): Boolean = true

    /** True while the user is searching for the first location (the header asks to tap and search). */
    var isSearchMode = false

    /** The model shows home, and home follows the device's position. */
    fun isGeoLocation(): Boolean = locationId == LocationManager.HOME && YoModel.locationManager.isGeoLocationEnabled()

    fun dispose() {
        info?.onChange?.remove(infoListener)
        info = null
        weather.dispose()
        alertStateHolder?.dispose()
        changeSignal.removeAll()
    }

    /** What the model keeps up to date by itself: astro computation and weather auto update. */
    val options = Options()

    class Options {
        val astro = Astro()
        val weather = Weather()
    }

    class Astro {
        var isEnabled = true
            private set

        fun setEnabled(value: Boolean) {
            isEnabled = value
        }
    }

    class Weather {
        var isAutoUpdate = true
            private set

        fun setAutoUpdate(value: Boolean) {
            isAutoUpdate = value
        }
    }

    /** The weather state of this location, for the screen that shows it. */
    val authState by lazy { auth.AuthState(this) }

    /** True while no location is selected. */
    fun isUndefined(): Boolean = locationId == null

    private var alertStateHolder: app.alertstate.AlertStateHolder? = null

    /** The alerts of the selected location; the holder follows the location as it switches (select), so its listeners stay. */
    val alertState: app.alertstate.AlertStateHolder
        get() {
            val id = checkNotNull(locationId)
            return alertStateHolder ?: app.alertstate.AlertStateHolder(id).also { alertStateHolder = it }
        }

    private val holidays = HolidayCalendar()

    fun getHolidayCalendar(): HolidayCalendar = holidays

    /** The location shown is the home location. */
    fun isHome(): Boolean = resolvedLocationId() == manager.homeId

    fun getInfo(): LocationInfo = requireInfo()

    /** changeSignal, as the time bar's layers name it. */
    val onChange: EventSignal get() = changeSignal

    /** The sun is below the horizon at [gmt]; false while the location is unknown. */
    fun isNightAt(gmt: Long): Boolean {
        val position = info?.getEarthPosition() ?: return false
        return astro.SunPosition.elevation(gmt, position.latitude, position.longitude) < 0
    }

    /** The info of the place shown (info()). */
    val locationInfo: LocationInfo? get() = info

    /** Shows the place [locationId] and runs [action] once it is selected (resolve). */
    fun registerAction(locationId: String, action: () -> Unit) = resolve(locationId, action)

    /** The place's weather, as it is loaded and set (weather). */
    val weatherLoader: LocationWeather get() = weather

    /** The state of the place's weather: ready when it is set and needs no load. */
    fun state(): LocationWeather.Controller = weather.controller

    /** Loads the place's weather unless it is ready. */
    fun reload() = weather.controller.commit()

    /** The place's time zone. */
    val timeZone: TimeZoneInfo get() = TimeZoneInfo(timeZone())

    class TimeZoneInfo(val offsetHours: Float)
}
