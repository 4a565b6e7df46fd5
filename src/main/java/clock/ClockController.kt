/*
 * Drives the hour and minute hands of a clock display from the landscape's weather state and plays
 * a finger animation on tap. The constructor creates one ClockHand per named child, attaches the
 * tap handler and subscribes to state changes. It is active only while the weather state is active
 * and setActive(true) has been called. While active, a Timer's tick calls updateHands, which
 * forwards the time to every hand once per new minute. dispose removes every subscription it made.
 */
package clock

import animation.FingerAnimation
import app.landscape2.Landscape
import app.skin.TapListener
import rs.core.event.EventListener
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.PointerEvent
import time.WeatherState
import time.Timer

class ClockController(
    landscape: Landscape,
    private val container: DisplayObjectContainer
) {
    private val context = landscape.context
    private var visible = false
    private var running = false
    private var lastMinute = 0L
    private val handles = ArrayList<ClockHand>()
    private val touchHandler = TapListener()
    private val stateListener = object : EventListener<WeatherState> {
        override fun onEvent(value: WeatherState) {
            updateRunning()
        }
    }
    private val touchListener = object : TapListener.Callback {
        override fun onTap(e: PointerEvent) {
            startFinger()
        }
    }
    /**
     * ClockHand uses timeline for per-frame animation and ticker for localTime and change events.
     */
    val timeline = context.timelineHolder.ticker
    val ticker = context.weatherState
    private val timer = Timer(1000L)
    private val fingerAnimation = FingerAnimation(context.sceneStage, context)
    private val minuteListener = object : EventListener<Timer> {
        override fun onEvent(value: Timer) {
            val p = ticker.localTime
            updateHands(p)
        }
    }

    init {
        ticker.changed.add(stateListener)
        handles.add(ClockHand(this, "hours", container.getChildByName("hour_handle")))
        handles.add(ClockHand(this, "minutes", container.getChildByName("minute_handle")))
        container.setInteractive(true)
        touchHandler.attach(container, touchListener)
        updateRunning()
    }

    fun dispose() {
        touchHandler.detach()
        ticker.changed.remove(stateListener)
        for (handle in handles) {
            handle.dispose()
        }
        // minuteListener is attached only while running, so it is removed only in that case.
        if (running) {
            timer.tickEvent.remove(minuteListener)
            timer.stop()
        }
        fingerAnimation.dispose()
    }

    fun setActive(value: Boolean) {
        // Skipping repeated values avoids toggling the finger animation again.
        if (visible == value) return
        fingerAnimation.setActive(value)
        visible = value
        updateRunning()
    }

    fun refresh() {
        if (!running) return
        val p = ticker.localTime
        updateHands(p)
    }

    private fun startFinger() {
        fingerAnimation.play()
    }

    private fun updateRunning() {
        // The local shadows the field so that the old and new states can be compared before the
        // field is overwritten.
        val running = ticker.isActive() && visible
        if (this.running == running) return
        this.running = running
        timer.setActive(running)

        if (running) {
            timer.tickEvent.add(minuteListener)
            // Hands are updated at once on start rather than waiting for the first tick.
            updateHands(ticker.localTime)
        } else {
            timer.tickEvent.remove(minuteListener)
        }
    }

    private fun updateHands(time: Long) {
        // Truncates to whole minutes, e.g. 125000 ms gives 2. Hands are updated only when this
        // differs from lastMinute, so repeated ticks or refresh calls within one minute do
        // nothing.
        var minute = (time / 60000.0).toLong()
        if (lastMinute != minute) {
            lastMinute = minute
            for (handle in handles) {
                handle.update(time)
            }
        }
    }
}
