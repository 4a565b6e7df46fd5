/*
 * isConnected asks the system connectivity service for the active network and whether it has
 * internet capability. The first call that finds the service also registers a default-network
 * callback, so onChange fires only after something has asked once. Each callback is reposted to
 * the main thread before dispatch.
 */
package network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import app.system.SystemContext
import app.thread.Clock
import rs.core.event.EventSignal

/**
 * Whether the device has a network connection; onChange is dispatched on the main thread when a
 * network comes or goes.
 */
object NetworkMonitor {
    val onChange = EventSignal()

    private var isRegistered = false

    fun isConnected(): Boolean {
        val manager = connectivityManager() ?: return false
        register(manager)
        val network = manager.activeNetwork ?: return false
        val capabilities = manager.getNetworkCapabilities(network) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    private fun connectivityManager(): ConnectivityManager? =
        SystemContext.requireInstance().appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager

    private fun register(manager: ConnectivityManager) {
        if (isRegistered) return
        // Set before registering, so the callback is added at most once and a failed registration
        // is not tried again.
        isRegistered = true
        manager.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                Clock.mainThread.post { onChange.dispatch() }
            }

            override fun onLost(network: Network) {
                Clock.mainThread.post { onChange.dispatch() }
            }
        })
    }
}
