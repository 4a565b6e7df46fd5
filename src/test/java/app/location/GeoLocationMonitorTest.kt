/*
 * Checks that a GPS fix delivered through Robolectric's shadow location manager is resolved by the
 * model's geo-location monitor into a place id. The model is loaded before each test. The test
 * grants location permissions, enables the GPS provider, reports internet access and binds the
 * monitor to a LocationService on that provider. It then starts a LocationRequestTask before
 * simulating the fix, so the task is already waiting when the fix arrives. Finally it runs the
 * model until the task finishes and expects the task, the location manager's state and the
 * monitor's visited list to name the same id.
 */
package app.location

import android.Manifest
import android.content.Context
import android.location.Location
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import geolocation.LocationService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import yo.lib.mp.model.ModelFixture
import yo.lib.mp.model.ModelFixture.runUntil
import yo.lib.mp.model.YoModel

/** The device's position (Android's location manager) found as a place on the server (the stand-in). */
@RunWith(RobolectricTestRunner::class)
class GeoLocationMonitorTest {
    @Before
    fun loadModel() = ModelFixture.load()

    @Test
    fun deviceFixFindsThePlaceThere() {
        val app = RuntimeEnvironment.getApplication()
        // Both fine and coarse location permissions are granted on the shadow application before
        // any location call is made.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val system = app.getSystemService(Context.LOCATION_SERVICE) as android.location.LocationManager
        shadowOf(system).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true)
        // The device is online: its network has internet access.
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        // The capabilities are registered for the currently active network, so a check on the
        // active network finds internet access.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
        val monitor = YoModel.locationManager.geoLocationMonitor
        monitor.setLocationService(LocationService(app, android.location.LocationManager.GPS_PROVIDER))

        val task = LocationRequestTask(monitor)
        task.timeoutMillis = 10_000
        // The task must be started before the fix is simulated; a fix delivered earlier would
        // reach no listener of this task.
        task.start()
        shadowOf(system).simulateLocation(Location(android.location.LocationManager.GPS_PROVIDER).apply {
            latitude = 40.72
            longitude = -74.0
            accuracy = 25f
            // The fix is stamped with the current time rather than left at zero.
            this.time = System.currentTimeMillis()
        })
        // Runs the model until the task finishes, giving the asynchronous lookup time to complete.
        runUntil { task.isFinished }

        assertTrue(task.isSuccess)
        assertEquals("5128581", task.locationInfo?.id)
        val state = YoModel.locationManager.state
        assertEquals("5128581", state.locationId)
        // The fix's accuracy of 25 is carried unchanged into the location manager's state.
        assertEquals(25f, state.accuracy)
        // Only the last visited entry is checked, so entries recorded earlier by the loaded model
        // do not affect the result.
        assertEquals(listOf("5128581"), monitor.getVisitedLocations().takeLast(1))
    }
}
