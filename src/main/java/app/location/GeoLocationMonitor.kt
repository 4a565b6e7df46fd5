/*
 * Tracks the device location through a LocationService and turns fixes into location info held by
 * LocationManager. Service callbacks reach onLocationChange, which either asks the manager's
 * downloader to fetch info for a fix more than 500 m from the stored position or hands the last
 * known info to waiting LocationRequestTask listeners. When info arrives, onLocationInfoKnown
 * writes and commits the manager's state, fires locationUpdateEvent and notifies listeners.
 * Continuous monitoring runs only while acquire/release counts or listeners ask for it and
 * permission is granted. setLocationService must run before any call that reaches
 * getLocationService.
 */
package app.location

import device.Device
import geo.GeoLocation
import geolocation.LocationService
import geolocation.LocationServiceTask
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import math.GeoMath
import platform.Platform
import platform.Store
import rs.core.RsError
import rs.core.event.BooleanSignal
import rs.core.json.JsonHelper
import rs.core.p
import rs.core.task.TaskEvent
import time.Clock
import weather.WeatherStore
import weather.WeatherLoadTask

class GeoLocationMonitor(private val locationManager: LocationManager) {
    private var immediateMode = false
    private var locationService: LocationService? = null
    /**
     * One-shot request started by acquireMonitoring; it is non-null only while that request runs,
     * and onAndroidLocationFinished clears it.
     */
    private var androidLocationTask: LocationServiceTask? = null
    /**
     * Number of acquireMonitoring calls minus releaseMonitoring calls; any nonzero value means
     * continuous monitoring is wanted.
     */
    private var monitoringRequestCount = 0

    private var lastLocationInfo: LocationInfo? = null

    @JvmField
    val locationUpdateEvent = BooleanSignal()

    /**
     * Location ids ordered least recent first; onLocationInfoKnown caps the list at 50 entries,
     * and the JSON methods persist it.
     */
    private val visitedLocationIds = ArrayList<String>()

    private val locationListeners = ArrayList<LocationRequestTask>()

    /**
     * The callbacks are created once so that setLocationService can remove the same instances it
     * added when a service is replaced.
     */
    private val onLocationCallback: (GeoLocation?) -> Unit = { location -> onLocationUpdate(location) }

    private val onErrorCallback: (RsError) -> Unit = { error -> onLocationError(error) }

    private val onRetryCallback: (Any?) -> Unit = { refreshLocation() }

    companion object {
        @JvmField
        var debugEnabled = false

        private var visitedLogEnabled = false

        fun setVisitedLogEnabled(value: Boolean) {
            visitedLogEnabled = value
        }

        fun getProviderName(): String {
            if (Platform.store === Store.HUAWEI) {
                return "huawei_fused"
            }
            return "google_fused"
        }
    }

    /**
     * Calls start or stop only when the wanted state differs from the service's current state, so
     * repeated calls do nothing. Without location permission, monitoring is stopped even while
     * requests are outstanding.
     */
    private fun updateMonitoring() {
        val needMonitoring =
            (monitoringRequestCount != 0 || locationListeners.isNotEmpty()) && Device.hasLocationPermission()

        if (debugEnabled) p("GeoLocationMonitor.updateMonitoring(), needMonitoring=${needMonitoring}")

        if (getLocationService().isMonitoring == needMonitoring) return

        if (!needMonitoring) getLocationService().stopMonitoring()
        else getLocationService().startMonitoring()
    }

    private fun onAndroidLocationFinished(e: TaskEvent) {
        // Cleared before updateMonitoring, so a later acquireMonitoring can start a new request.
        // If acquisitions remain, updateMonitoring now starts continuous monitoring.
        this.androidLocationTask = null

        updateMonitoring()
    }

    private fun startAndroidLocationRequest() {
        if (androidLocationTask != null) {
            throw IllegalStateException("androidLocationRequestTask is already running")
        }

        // createRequestTask may return null; androidLocationTask then stays null and no request
        // runs.
        val task = getLocationService().createRequestTask()
        androidLocationTask = task
        if (task != null) {
            task.onFinishSignal.addOnce { e: TaskEvent -> onAndroidLocationFinished(e) }
            task.start()
        }
    }

    private fun isSignificantlyAway(lat: Double, lon: Double, location: GeoLocation): Boolean {
        val currentLatitude = location.latitude
        val currentLongitude = location.longitude

        // A NaN stored position means no location is known yet, so any fix counts as a move that
        // needs a download.
        if (lat.isNaN() || lon.isNaN()) return true

        val distanceMeters = GeoMath.distanceMeters(lat, lon, currentLatitude, currentLongitude)
        // Example: a fix 600 m from the stored position triggers a download. A fix 400 m away only
        // refreshes the update time.
        val result = distanceMeters > 500
        if (debugEnabled && !LocationService.quiet) p("GoogleGeoLocationMonitor.isSignificantlyAway(), ${if (result) "need download" else "no need to download"}\ndistance between location and last lastGeoLocation is $distanceMeters meters")

        return result
    }

    private fun onLocationChange(currentLoc: GeoLocation) {
        val currentLatitude = currentLoc.latitude
        val currentLongitude = currentLoc.longitude

        if (debugEnabled) p("GeoLocationMonitor.locationChange(), $currentLatitude,$currentLongitude, accuracy=${currentLoc.accuracy}")

        val state = locationManager.state

        val needDownload = isSignificantlyAway(state.latitude, state.longitude, currentLoc)
        if (needDownload) p("Significant location-change, $currentLatitude,$currentLongitude, accuracy=${currentLoc.accuracy}, distance=${GeoMath.distanceMeters(state.latitude, state.longitude, currentLatitude, currentLongitude)}")

        val downloader = checkNotNull(locationManager.downloader)
        downloader.isDownloading()

        // For a fix near the stored position, only the update time changes, and listeners get
        // lastLocationInfo with no error. That info may be null.
        if (!needDownload) {
            state.setUpdateTime(Clock.now())
        }

        if (needDownload) {
            downloader.download(currentLoc, false)
        }
        else {
            // Loops over a snapshot because a listener's onLocationResult finishes its task.
            // LocationRequestTask.doFinish then calls removeTask, which changes locationListeners
            // during the loop.
            val listeners = locationListeners.toTypedArray()
            for (listener in listeners) {
                listener.onLocationResult(this.lastLocationInfo, null)
            }
        }
    }

    private fun notifyListenersError(error: RsError) {
        val listeners = locationListeners.toTypedArray()
        for (listener in listeners) {
            listener.onLocationResult(null, error)
        }
    }

    private fun onLocationUpdate(location: GeoLocation?) {
        onLocationChange(checkNotNull(location))
    }

    private fun refreshLocation() {
        locationManager.retryLocationRequest()
    }

    private fun onLocationError(error: RsError) {
        notifyListenersError(error)
    }

    fun setLocationService(service: LocationService) {
        // Assigning the current service again does nothing, so its callbacks are never registered
        // twice.
        if (this.locationService == service) return

        val previousService = this.locationService

        if (previousService != null) {
            previousService.locationSignal.remove(onLocationCallback)
            previousService.errorSignal.remove(onErrorCallback)
            previousService.retrySignal.remove(onRetryCallback)

            previousService.dispose()
        }

        this.locationService = service

        service.locationSignal.add(onLocationCallback)
        service.errorSignal.add(onErrorCallback)
        service.retrySignal.add(onRetryCallback)

        locationManager.onLocationServiceChanged()
    }

    fun updateCurrentLocationInfo() {
        val locationId = locationManager.state.locationId

        if (locationId == null) return

        this.lastLocationInfo = LocationInfoCache.get(locationId)

        // Only adds ids not already listed. It does not move an existing id to the end or apply
        // the 50-entry cap.
        if (!visitedLocationIds.contains(locationId)) {
            visitedLocationIds.add(locationId)
        }
    }

    fun writeVisitedLocations(parent: MutableList<JsonElement>) {
        // Each id becomes an object with a single "id" field, the shape loadVisitedLocations reads
        // back.
        for (locationId in this.visitedLocationIds) {
            val map = LinkedHashMap<String, JsonElement>()
            JsonHelper.putString(map, "id", locationId)
            parent.add(JsonObject(map))
        }
    }

    fun getLastLocationInfo() = this.lastLocationInfo

    fun getLocationService(): LocationService =
        this.locationService ?: throw NullPointerException("locationService is not assigned yet")

    /**
     * Returns the backing list itself, so changes made by the caller affect what
     * writeVisitedLocations persists.
     */
    fun getVisitedLocations(): ArrayList<String> {
        return visitedLocationIds
    }

    fun onLocationInfoKnown(
        lat: Double,
        lon: Double,
        altitude: Double,
        accuracy: Float,
        info: LocationInfo
    ) {
        val locationId = info.id

        // Moving the id to the end keeps the list ordered by recency with no duplicates.
        val index = visitedLocationIds.indexOf(locationId)
        if (index != -1) {
            visitedLocationIds.removeAt(index)
        }
        visitedLocationIds.add(locationId)

        val sizeLimit = 50
        // Example: with 50 ids stored, a new 51st id removes the entry at index 0, the least
        // recently known one.
        if (visitedLocationIds.size > sizeLimit) {
            visitedLocationIds.removeAt(0)
        }

        this.lastLocationInfo = info

        if (debugEnabled) p("locationInfoKnown(), id=$locationId, name=${info.name}")

        // Throws after lastLocationInfo and the visited list are already updated, but before the
        // state is touched.
        if (LocationInfoCache.get(locationId) == null) {
            throw IllegalStateException("LocationInfo is null for locationId=$locationId")
        }

        val state = locationManager.state

        state.setLatLon(lat, lon)
        state.setAltitude(altitude)
        state.setAccuracy(accuracy)

        val resolvedId = IdUtils.normalize(locationManager.resolveId(locationId))
        val currentId = IdUtils.normalize(state.locationId)
        // Resolved from the stored id before setLocationId below replaces it, so this is the
        // previous location.
        val previousResolvedId = IdUtils.normalize(locationManager.resolveId(state.locationId))

        p("locationInfoKnown(), lat=$lat, lon=$lon, id=$locationId, title=${info.name}")

        if (previousResolvedId != resolvedId) {
            // updateTime still holds the previous update here, because it is set later in this
            // method. Example: a change time of 0 and an update time of 8,000,000 ms exceed the
            // 7,200,000 ms limit, so onLocationLeft runs.
            if (previousResolvedId != null && !Clock.isNaN(state.locationChangeTime) && !Clock.isNaN(state.updateTime)) {
                if (state.updateTime - state.locationChangeTime > 2 * 60 * 60 * 1000L) {
                    locationManager.onLocationLeft(previousResolvedId)
                }
            }

            state.setLocationChangeTime(Clock.now())
        }

        if (currentId != locationId) {
            state.setLocationId(locationId)
        }

        state.setUpdateTime(Clock.now())

        // The state is committed before the event and the listeners run, so they see the new
        // values.
        state.commit()

        locationUpdateEvent.dispatch(null)

        val listeners = ArrayList(locationListeners)

        for (listener in listeners) {
            listener.onLocationResult(info, null)
        }
    }

    fun removeTask(task: LocationRequestTask?) {
        locationListeners.remove(task)

        updateMonitoring()
    }

    fun addTask(task: LocationRequestTask) {

        locationListeners.add(task)

        // A new task is answered at once only when info is cached and no download is running.
        // Otherwise it waits for the next result.
        if (immediateMode) {

            val downloader = checkNotNull(locationManager.downloader)
            if (lastLocationInfo != null && !downloader.isDownloading()) task.onLocationResult(lastLocationInfo, null)
        } else {
            updateMonitoring()
        }
    }

    fun loadVisitedLocations(data: JsonArray?) {
        // The list is cleared first, so a null array leaves no visited ids.
        visitedLocationIds.clear()

        if (data != null) {
            val count = data.size
            for (i in 0..<count) {
                val element = data[i]
                val locationId = JsonHelper.getString(element, "id")
                // Elements without an id are skipped, and no 50-entry cap is applied when loading.
                if (locationId != null) {
                    visitedLocationIds.add(locationId)
                }
            }

            // Diagnostic path: it starts one current-weather load per id, and each one logs
            // through logVisitedLocation.
            if (visitedLogEnabled) {
                p("visitedLocations read...")
                for (locationId in visitedLocationIds) {
                    val task = WeatherLoadTask(WeatherStore.createRequest(locationId, "current"))
                    task.onFinishCallback = { e -> logVisitedLocation(locationId, task, e) }
                    task.start()
                }
            }
        }
    }

    private fun logVisitedLocation(locationId: String, task: WeatherLoadTask, e: TaskEvent) {
        val locationInfo = LocationInfoCache.get(locationId)

        val place = locationInfo?.name

        val cm = task.record

        p("vl: ${place} (${locationId})" + if (cm != null) ", current.downloaded=${Clock.format(Clock.toLocalTime(cm.downloadTime))})" else "")
    }

    fun pauseLocationService() {
        this.locationService?.pause()
    }

    fun releaseMonitoring() {
        // Throws IllegalStateException on an unmatched release instead of letting the count go
        // negative.
        check(monitoringRequestCount != 0) { "monitoringRequestCount is 0" }

        monitoringRequestCount--

        updateMonitoring()
    }

    fun resumeLocationService() {
        this.locationService?.resume()
    }

    fun acquireMonitoring() {
        this.monitoringRequestCount++

        if (getLocationService().isMonitoring || androidLocationTask != null) return

        // Does not call updateMonitoring itself. Continuous monitoring starts when this one-shot
        // request finishes and onAndroidLocationFinished sees a nonzero count.
        startAndroidLocationRequest()
    }
}
