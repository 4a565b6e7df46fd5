package app.location

import location.LocationManagerDelta
import app.thread.Clock
import platform.Platform
import rs.core.event.DeltaEvent
import rs.core.event.EventSignal
import rs.core.log
import rs.core.task.ImmediateTask
import rs.core.task.RsTask
import java.util.Locale

/**
 * The user's locations: the home location ("#home", a fixed place the user or the geo-location
 * chose) and the selected one. Ids are resolved here ("#home" to the home id); infos are loaded
 * through [LocationInfoLoadTask] (cache, database, server). Kept in the preferences by [save].
 */
class LocationManager {
    /** Dispatched by [apply] after the selection or the home changed, with a DeltaEvent of a [LocationManagerDelta]. */
    val onChange = EventSignal()

    /** Dispatched once the manager becomes ready. */
    val onReady = EventSignal()

    /** The id of the fixed home place, null while no home is known. */
    var fixedHome: String? = Platform.prefs.getString(PREF_HOME, null)
        private set

    /** The selected location: an id or "#home". */
    var selectedId: String = Platform.prefs.getString(PREF_SELECTED, null) ?: HOME
        private set

    /** Where the device was last found. */
    val state = LocationState()

    /** Finds the place at the device's position. */
    var downloader: LocationDownloader? = SimpleLocationInfoDownloader("app")

    /** Follows the device's position; its location service is set by the host. */
    val geoLocationMonitor: GeoLocationMonitor by lazy { GeoLocationMonitor(this) }

    private var isChanged = false
    private var delta = LocationManagerDelta()
    private var ready = false
        set(value) {
            if (field == value) return
            field = value
            if (value) onReady.dispatch()
        }

    val homeId: String?
        get() = fixedHome

    /** "#home" resolves to the home id (null while there is none); other ids to their normal form. */
    fun resolveId(locationId: String?): String? {
        if (locationId == HOME) return fixedHome
        return IdUtils.normalize(locationId)
    }

    fun getHomeInfo(): LocationInfo? = LocationInfoCache.get(fixedHome)

    /** Home was found from the device's position and is loaded. */
    fun hasGeoLocation(): Boolean = isAutoDetect && getHomeInfo() != null

    /** The device's position, as home was found there. */
    fun geoPoint(): GeoLocation = geoLocation

    /** The selected location's id, home resolved. */
    fun selectedLocationId(): String? = resolveId(selectedId)

    /** The info of the selected location, home resolved. */
    fun getCurrentInfo(): LocationInfo? = LocationInfoCache.get(resolveId(selectedId))

    /** True once the home location is loaded, or known to be missing. */
    fun isReady(): Boolean = ready

    /** Selects a location; with [isHome] it also becomes the home place. Listeners hear of it on [apply]. */
    fun selectLocation(locationId: String, isHome: Boolean) {
        Clock.mainThread.checkThread()
        val id = if (locationId == HOME) HOME else IdUtils.requireNormalized(locationId)
        if (isHome && id != HOME && fixedHome != id) {
            fixedHome = id
            isAutoDetect = false
            isChanged = true
            delta.homeIdChanged = true
        }
        val selected = if (isHome) HOME else id
        if (selectedId != selected) {
            selectedId = selected
            isChanged = true
            delta.selectedIdChanged = true
        }
    }

    /**
     * Home is detected from the device's position rather than chosen; the start-up detection sets it,
     * another home clears it, and [save] keeps it for the home's later starts.
     */
    var isAutoDetect = fixedHome != null && Platform.prefs.getBoolean(PREF_AUTO_DETECT, false)

    /** The place found from the device's network address; null until a lookup found one. */
    var ipLocationInfo: LocationInfo? = null
        private set

    /** The network-address lookup was asked for (once a run). */
    var isIpLocationRequested = false
        private set

    /**
     * Looks the device's place up from its network address. No such lookup service is reachable
     * here (a server on loopback cannot place its caller), so the task ends without a place.
     */
    fun requestIpLocation(): RsTask {
        isIpLocationRequested = true
        val task = ImmediateTask()
        task.name = "ipLocationTask"
        task.start()
        task.done()
        return task
    }

    /**
     * The first place found for the device at start (null when none was found): its info is kept
     * and it becomes the home place. Listeners hear of it on [apply].
     */
    fun setLocationInfo(info: LocationInfo?) {
        if (info == null) return
        LocationInfoCache.put(info)
        // The device's place keeps the detection's flag, which a home set otherwise clears.
        val autoDetect = isAutoDetect
        selectLocation(info.id, true)
        isAutoDetect = autoDetect
    }

    /** A request for where the device is, answered by its last known place when there is one. */
    fun createGeoLocationRequest(): LocationRequestTask =
        LocationRequestTask(geoLocationMonitor).also { it.useLastLocation = true }

    /** The place a finished request found becomes the home place, and is saved. */
    fun updateFromRequest(request: LocationRequestTask) {
        setLocationInfo(request.locationInfo)
        save()
    }

    /** Home follows the device's position: it was found there, or no fixed home place is set yet. */
    fun isGeoLocationEnabled(): Boolean = isAutoDetect || fixedHome == null

    /** isGeoLocationEnabled, as a property. */
    val isEnabled: Boolean get() = isGeoLocationEnabled()

    /** The selected location's own id ("#home" resolved to the home place). */
    val locationId: String get() = resolveId(selectedId) ?: selectedId

    /** The place the device is at (the home found from its position), as its landscape is read and set. */
    val geoLocation = GeoLocation()

    inner class GeoLocation {
        /** The device's position as the manager last resolved it: the home it found there. */
        private val position: geo.GeoLocation get() = getHomeInfo()?.getEarthPosition() ?: geo.GeoLocation()
        val latitude: Double get() = position.latitude
        val longitude: Double get() = position.longitude

        fun latitude(): Double = latitude

        fun longitude(): Double = longitude

        var landscapeId: String?
            get() = yo.lib.mp.model.YoModel.landscapeManager.findBoundLandscapeId(HOME)
            set(value) {
                if (value != null) yo.lib.mp.model.YoModel.landscapeManager.selectLandscape(HOME, value)
            }

        /** Announces the manager's changes (apply). */
        fun apply() = this@LocationManager.apply()
    }

    /** Announces the changes made since the last apply (apply). */
    fun update() = apply()

    fun refresh() = apply()

    /** The info of a location that must be loaded. */
    fun requireInfo(locationId: String): LocationInfo =
        checkNotNull(LocationInfoCache.get(locationId)) { "location info missing, id=$locationId" }

    /** A location's landscape was changed: the next [apply] tells of it. */
    fun invalidate() {
        isChanged = true
        delta.landscapeChanged = true
    }

    fun apply() {
        if (!isChanged) return
        isChanged = false
        val value = delta
        delta = LocationManagerDelta()
        onChange.dispatch(DeltaEvent("change", value))
    }

    fun save() {
        Platform.prefs.edit()
            .putString(PREF_HOME, fixedHome)
            .putString(PREF_SELECTED, selectedId)
            .putBoolean(PREF_AUTO_DETECT, isAutoDetect)
            .apply()
    }

    /**
     * Loads the home info when there is a home and the cache lacks it; null when nothing is to
     * load. The manager is ready when the load ends, whatever its result.
     */
    fun createHomeLoadTask(): RsTask? {
        val home = fixedHome
        if (home == null || LocationInfoCache.get(home) != null) {
            ready = true
            return null
        }
        val request = LocationInfoRequest(home)
        request.clientItem = "app"
        val task = LocationInfoLoadTask(request)
        task.onFinishSignal.add { _: Any? -> ready = true }
        return task
    }

    /** Asks the location service again for a fix, unless monitoring or a request already runs. */
    fun retryLocationRequest() {
        geoLocationMonitor.acquireMonitoring()
        geoLocationMonitor.releaseMonitoring()
    }

    /** The geo-location monitor took a new location service. */
    fun onLocationServiceChanged() {
        log("LocationManager.onLocationServiceChanged()")
    }

    /** The device left [locationId] after staying there more than two hours. */
    fun onLocationLeft(locationId: String) {
        log("LocationManager.onLocationLeft(), locationId=$locationId")
    }

    companion object {
        const val HOME = "#home"
        private const val PREF_HOME = "locationManager.home"
        private const val PREF_SELECTED = "locationManager.selected"
        private const val PREF_AUTO_DETECT = "locationManager.autoDetect"

        fun formatLat(lat: Float): String = String.format(Locale.US, "%.4f", lat)

        fun formatLon(lon: Float): String = String.format(Locale.US, "%.4f", lon)
    }
}
