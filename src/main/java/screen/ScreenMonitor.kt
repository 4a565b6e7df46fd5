/*
 * Reports the screen state in two ways. The first request for either signal registers a single
 * receiver on the app context for screen-on and screen-off broadcasts, and that receiver
 * dispatches the matching signal. isScreenOn asks the power manager directly and needs no
 * registration.
 */
package screen

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.PowerManager
import app.system.SystemContext
import rs.core.event.EventSignal

/** Whether the device screen is on, and signals when it goes on or off (from the system broadcasts). */
object ScreenMonitor {
    private val onSignal = EventSignal()
    private val offSignal = EventSignal()
    /**
     * Guards register so that repeated signal requests add the receiver only once.
     */
    private var isRegistered = false

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                Intent.ACTION_SCREEN_ON -> onSignal.dispatch()
                Intent.ACTION_SCREEN_OFF -> offSignal.dispatch()
            }
        }
    }

    private fun register() {
        if (isRegistered) return
        isRegistered = true
        val filter = IntentFilter()
        filter.addAction(Intent.ACTION_SCREEN_ON)
        filter.addAction(Intent.ACTION_SCREEN_OFF)
        // Screen on and off broadcasts reach only receivers registered at runtime like this one.
        SystemContext.requireInstance().appContext.registerReceiver(receiver, filter)
    }

    fun screenOnSignal(): EventSignal {
        register()
        return onSignal
    }

    fun screenOffSignal(): EventSignal {
        register()
        return offSignal
    }

    fun isScreenOn(): Boolean {
        val pm = SystemContext.requireInstance().appContext.getSystemService(Context.POWER_SERVICE) as PowerManager
        // True while the device is awake and ready to interact.
        return pm.isInteractive
    }
}
