package start

import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.os.SystemClock
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.File
import java.time.Duration

/**
 * The device and the servers the program runs against under Robolectric, for README's start
 * command and the start jobs' tests: the engine's stand-in in place of librslibMp (it can't be
 * loaded on a JVM host), WorkManager started as the manifest's androidx.startup provider starts
 * it, the server stand-ins of stubs/ named in options.json (debug "yoserverName") before the host
 * loads it, a network with internet access, and a position reported every second at [location].
 */
class Device(private val context: Application, private val location: Pair<Double, Double>?) {
    init {
        j5.Physics.engine = nativeengine.JvmNativeEngine
        androidx.startup.AppInitializer.getInstance(context).initializeComponent(androidx.work.WorkManagerInitializer::class.java)
        val options = File(rs.core.file.AuthState.getRootPath(), "options.json")
        if (!options.exists()) {
            options.parentFile?.mkdirs()
            options.writeText("""{"debug":{"yoserverName":"${server.location.LocationServer.start()}"}}""")
        }
        val connectivity = context.getSystemService(ConnectivityManager::class.java)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
        if (location != null) {
            shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        }
        reportPosition()
    }

    private fun reportPosition() {
        val (lat, lon) = location ?: return
        val system = context.getSystemService(LocationManager::class.java)
        for (provider in listOf(LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER)) {
            shadowOf(system).setProviderEnabled(provider, true)
            shadowOf(system).simulateLocation(Location(provider).apply {
                latitude = lat
                longitude = lon
                accuracy = 25f
                time = System.currentTimeMillis()
            })
        }
    }

    /**
     * Runs the main looper for [seconds] in real time: the servers and background threads answer as
     * on a device. [until] is checked after every task, and the run stops as soon as it holds.
     */
    fun run(seconds: Long, until: () -> Boolean = { false }) {
        val looper = shadowOf(Looper.getMainLooper())
        for (i in 0 until seconds * 10) {
            if (until()) return
            if (i % 10 == 5L) reportPosition()
            Thread.sleep(100)
            val end = SystemClock.uptimeMillis() + 100
            while (true) {
                val next = looper.nextScheduledTaskTime.toMillis()
                if (next == 0L || next > end) break
                looper.runOneTask()
                if (until()) return
            }
            looper.idleFor(Duration.ofMillis(maxOf(0L, end - SystemClock.uptimeMillis())))
        }
    }

    /**
     * Runs [steps] in turn. The window's landscape load stops, as the built-in landscapes are not
     * in the build yet (README, Start): only that stop is let through.
     */
    fun throughLandscapeStop(vararg steps: () -> Unit) {
        for (step in steps) {
            val e = runCatching { step() }.exceptionOrNull() ?: continue
            if (e.message?.startsWith("landscape not found") != true) throw e
        }
    }
}
