/*
 * Decides whether a room light is on from daylight, a sleep window, a timed random chance, manual
 * mode and an override, and dispatches changeEvent on each change. landscapeContext must be set
 * before start(). start() subscribes to context changes, which feed local time in hours through
 * setTime into update(). While the light is wanted, a Scheduler flips chancePassed after random
 * delays, and each flip re-runs update().
 */
package app.landscape2

import id.LandscapeContext
import kotlin.random.Random
import rs.core.event.BooleanSignal
import rs.core.event.DeltaEvent
import rs.core.severe
import timing.DayNight
import time.Clock
import timer.ScheduledTask
import timer.Scheduler

class RoomLight {
    lateinit var landscapeContext: LandscapeContext
    val changeEvent = BooleanSignal()
    var lightOn = false
    var manualMode = false
    var manualValue = false

    private var time = 0f
    var daylightThreshold = 0.5f
    var sleepTime = 0f
    var wakeTime = 0f
    var wasDark = false

    /** How bright the lit room shines, 0..1. */
    var intensity = 1f

    /**
     * Current outcome of the random draw, flipped by each scheduled toggle.
     */
    private var chancePassed = true
    /**
     * NaN until setChance; chance < 1f is false for NaN, so nothing is scheduled before then.
     */
    private var chance = Float.NaN

    private var chanceDuration = -1L
    private var delayMs = -1L

    private var pendingCallback: ScheduledTask? = null // scheduled toggle of chancePassed
    private var suppressed = false
    private var overrideValue = false
    private var hasOverride = false
    private var active = false

    private val scheduler = Scheduler()

    /** Daylight, 0 with the sun 6 degrees below the horizon or lower, 1 from 6 degrees above. */
    private val lightLevel get() = ((landscapeContext.getPositions().sun.elevation + 6.0) / 12.0).coerceIn(0.0, 1.0).toFloat()
    val ticker get() = landscapeContext.engine.clock

    /**
     * A chance of exactly 1 never schedules toggles.
     */
    private fun shouldLight(): Boolean = active && isDark() && !suppressed && chance < 1f

    private fun updateDelay() {
        // The on phase lasts up to chance × duration and the off phase up to (1 − chance) ×
        // duration; with chance 0.8 and 10000 ms, that is up to 8000 ms on and up to 2000 ms off.
        delayMs = ((if (chancePassed) chance else 1 - chance) * chanceDuration * Random.nextFloat()).toLong()
    }

    private fun scheduleToggle() {
        // At most one toggle is pending at a time.
        if (pendingCallback != null) return
        val call = object : ScheduledTask(delayMs) {
            override fun run(isCancelled: Boolean) {
                pendingCallback = null
                // The flip happens even on cancellation, before the early return.
                chancePassed = !chancePassed
                if (isCancelled || !active) return
                updateDelay()
                update()
            }
        }
        pendingCallback = call
        scheduler.schedule(call)
    }

    private fun syncScheduled() {
        val want = shouldLight()
        // A pending toggle exists exactly when shouldLight() holds; otherwise it is added or
        // cancelled.
        if ((pendingCallback != null) == want) return
        if (want) scheduleToggle()
        else scheduler.cancel(checkNotNull(pendingCallback))
    }

    @Suppress("UNUSED_PARAMETER")
    fun onLandscapeContextChange(e: Any?) {
        // floorMod wraps local time into one day, and the division converts ms to hours: 13:30
        // gives 48,600,000 / 3,600,000 = 13.5.
        this.setTime(Math.floorMod(landscapeContext.moment.localTime, Clock.DAY).toFloat() / 3_600_000f)
    }

    fun isDark(): Boolean = lightLevel < daylightThreshold

    fun setOverride(value: Boolean) {
        // Nothing here clears hasOverride once it is set.
        hasOverride = true
        overrideValue = value
        update()
    }

    fun setTime(value: Float) {
        if (time == value) return
        time = value
        update()
    }

    fun setChance(newChance: Float, duration: Long) {
        if (!newChance.isFinite() || newChance !in 0f..1f) {
            // An out-of-range chance is only logged and is still stored.
            severe("chance is out of bounds, value=$newChance")
        }
        chance = newChance
        chanceDuration = duration
        // The starting state is on with probability chance.
        chancePassed = Random.nextFloat() < chance
        updateDelay()
        syncScheduled()
    }

    fun start() {
        active = true
        landscapeContext.onChange.add(::onLandscapeContextChange)
        update()
    }

    fun stop() {
        active = false
        // A pending toggle still runs, but with active false it only flips chancePassed.
        landscapeContext.onChange.remove(::onLandscapeContextChange)
    }

    fun update() {
        // These range checks only log and do not stop the update.
        if (!time.isFinite() || time !in 0f..24f) {
            severe("RoomLight.update(), time is out of range, value=$time")
        }
        if (sleepTime !in 0f..24f) {
            severe("RoomLight.update(), timeSleep is out of range, value=$sleepTime")
        }
        if (wakeTime !in 0f..24f) {
            severe("RoomLight.update(), timeWake is out of range, value=$wakeTime")
        }

        // check sleep
        suppressed = wakeTime.isNaN() || sleepTime.isNaN() || (!wasDark && DayNight.isInTimeRange(time, sleepTime, wakeTime))

        var value = isDark() && !suppressed && chancePassed

        // manual mode replaces the computed value
        if (manualMode) {
            value = manualValue
        }

        // preset override, applied when the light level is low
        if (hasOverride && lightLevel <= 0.7f) {
            value = overrideValue
        }

        // apply state
        if (lightOn != value) {
            lightOn = value
            changeEvent.dispatch(null)
        }

        // Keeps the toggle timer in line with the new suppressed and daylight state.
        syncScheduled()
    }

    companion object
}
