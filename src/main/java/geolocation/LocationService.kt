/*
 * Wraps Android's location manager so that one shared listener is switched on and off by two
 * separate flags, monitoring and paused. Each public switch sets its flag and then calls
 * updateListening. That method registers the listener only while monitoring is on and not paused,
 * and acts only when that state changes, so repeated calls never stack registrations. One-fix
 * requests use their own listeners, which remove themselves after the first fix;
 * LocationServiceTask drives them through the internal members.
 */
package geolocation

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.os.Looper
import geo.GeoLocation
import rs.core.RsError
import rs.core.event.EventSignal
import rs.core.event.Signal
import rs.core.p

/**
 * The device's position from Android's location manager ([provider]: "gps", "network", "fused").
 * While monitoring, each fix is dispatched on [locationSignal]; a provider that is switched off
 * dispatches [errorSignal], and switched on again, [retrySignal]. [pause] stops listening until
 * [resume], without changing [isMonitoring].
 */
class LocationService(context: Context, val provider: String) {
    private val manager = context.getSystemService(Context.LOCATION_SERVICE) as android.location.LocationManager

    val locationSignal = Signal<GeoLocation?>()
    val errorSignal = Signal<RsError>()
    val retrySignal = EventSignal()

    var isMonitoring = false
        private set

    private var isPaused = false
    /**
     * Whether the shared listener is registered right now; updateListening compares against it, so
     * it never registers or removes twice in a row.
     */
    private var isListening = false

    private val listener = object : LocationListener {
        override fun onLocationChanged(location: Location) {
            // Logging is skipped while the companion's quiet flag is set, and the fix is converted
            // before dispatch, so listeners see NaN for a missing altitude or accuracy.
            if (!quiet) p("LocationService.onLocationChanged(), $location")
            locationSignal.dispatch(toGeoLocation(location))
        }

        override fun onProviderDisabled(provider: String) {
            errorSignal.dispatch(RsError("locationDisabled", "Location provider disabled", provider))
        }

        override fun onProviderEnabled(provider: String) {
            retrySignal.dispatch()
        }
    }

    fun startMonitoring() {
        isMonitoring = true
        updateListening()
    }

    fun stopMonitoring() {
        isMonitoring = false
        updateListening()
    }

    fun pause() {
        isPaused = true
        updateListening()
    }

    fun resume() {
        isPaused = false
        updateListening()
    }

    /** A request for one fix; null when the provider is missing on this device. */
    fun createRequestTask(): LocationServiceTask? {
        // Checking the provider list up front means no request task is ever made for a provider
        // the device lacks.
        if (!manager.allProviders.contains(provider)) return null
        return LocationServiceTask(this)
    }

    fun dispose() {
        isMonitoring = false
        updateListening()
        locationSignal.removeAll()
        errorSignal.removeAll()
        retrySignal.removeAll()
    }

    /** The last fix the provider knows, null when there is none. */
    @SuppressLint("MissingPermission")
    internal fun lastKnownLocation(): GeoLocation? = manager.getLastKnownLocation(provider)?.let { toGeoLocation(it) }

    @SuppressLint("MissingPermission")
    internal fun requestSingleFix(callback: (GeoLocation) -> Unit): LocationListener {
        val single = object : LocationListener {
            override fun onLocationChanged(location: Location) {
                // Unregisters itself before calling back, so each request delivers a single fix;
                // the returned listener lets cancelFix withdraw it before any fix arrives.
                manager.removeUpdates(this)
                callback(toGeoLocation(location))
            }
        }
        manager.requestLocationUpdates(provider, 0L, 0f, single, Looper.getMainLooper())
        return single
    }

    internal fun cancelFix(single: LocationListener) {
        manager.removeUpdates(single)
    }

    @SuppressLint("MissingPermission")
    private fun updateListening() {
        // Example: with monitoring on and paused, listen is false; if isListening was true, the
        // listener is removed, and resume later registers it again.
        val listen = isMonitoring && !isPaused
        if (listen == isListening) return
        isListening = listen
        if (listen) {
            // Updates arrive on the main looper no more often than MIN_TIME_MS (60 s) allows and
            // only after a move of MIN_DISTANCE_M (100 m).
            manager.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M, listener, Looper.getMainLooper())
        } else {
            manager.removeUpdates(listener)
        }
    }

    private fun toGeoLocation(location: Location) = GeoLocation().also {
        it.latitude = location.latitude
        it.longitude = location.longitude
        // A missing altitude or accuracy becomes NaN rather than the zero that Location reports,
        // matching GeoLocation's value for unknown.
        it.altitude = if (location.hasAltitude()) location.altitude else Double.NaN
        it.accuracy = if (location.hasAccuracy()) location.accuracy else Float.NaN
    }

    companion object {
        /** Silences the per-fix log. */
        @JvmField
        var quiet = false

        private const val MIN_TIME_MS = 60_000L
        private const val MIN_DISTANCE_M = 100f
    }
}
