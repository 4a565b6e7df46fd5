/*
 * Shake detection runs only while both flags are true. setEnabled and setActive each store their
 * flag and then call update. update compares the combined state with isListening and registers or
 * unregisters the single listener only when the two differ.
 */
package sensor

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import app.system.SystemContext
import rs.core.event.EventSignal
import kotlin.math.sqrt

/**
 * Listens to the accelerometer while enabled (by the options) and active (the window is started),
 * and dispatches shakeSignal when the device is shaken.
 */
class AccelerometerController {
    val shakeSignal = EventSignal()

    private var isEnabled = false
    private var isActive = false
    private var isListening = false

    private val sensorManager: SensorManager? =
        SystemContext.requireInstance().appContext.getSystemService(Context.SENSOR_SERVICE) as? SensorManager

    private val listener = object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent) {
            val x = event.values[0]
            val y = event.values[1]
            val z = event.values[2]
            // This is the acceleration magnitude in units of g, and a device at rest reads about
            // 1. For example, z = 29.4 with x = y = 0 gives about 3.0, which is above 2.5 and
            // dispatches.
            val g = sqrt(x * x + y * y + z * z) / SensorManager.GRAVITY_EARTH
            if (g > SHAKE_THRESHOLD_G) shakeSignal.dispatch()
        }

        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
        }
    }

    fun setEnabled(value: Boolean) {
        isEnabled = value
        update()
    }

    fun setActive(value: Boolean) {
        isActive = value
        update()
    }

    private fun update() {
        val listen = isEnabled && isActive
        // Returning early here keeps repeated calls from registering the listener twice.
        if (listen == isListening) return
        // With no manager or no sensor, isListening stays unchanged, so a later call tries again.
        val manager = sensorManager ?: return
        if (listen) {
            val sensor = manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) ?: return
            manager.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_UI)
        } else {
            manager.unregisterListener(listener)
        }
        isListening = listen
    }

    companion object {
        private const val SHAKE_THRESHOLD_G = 2.5f
    }
}
