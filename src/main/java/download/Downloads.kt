package download

import network.NetworkMonitor

/** Whether the program may download now: only while the device is connected. */
object Downloads {
    fun isAllowed(): Boolean = NetworkMonitor.isConnected()
}
