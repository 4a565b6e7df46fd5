/*
 * Keeps a set of Yacht children on the sea. Their target count comes from the weather, and they
 * only appear during a wake/sleep schedule built from sunrise and sunset. onStartShallow must
 * create the SleepMonitor before onAttach, since every later use goes through checkNotNull.
 * Schedule changes and location updates go through refreshState, which rebuilds the yachts when
 * the rate or wake state changes. A Timer adds one launched yacht per tick until the child count
 * reaches tickRate, and its interval is recomputed on every tick.
 */
package sea

import app.landscape2.LandscapePart
import timeline.SleepMonitor
import timeline.SleepState
import time.Clock
import time.Timer
import rs.core.event.EventListener
import scene.UpdateDelta
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.random.Random
import util.MathUtil

class SeaWakeController : LandscapePart() {
    private val tickTimer = Timer(1000L, 1)
    /**
     * Target number of yachts. It is 0 when the temperature is at or below zero or the weather is
     * stormy.
     */
    private var tickRate = 0
    /**
     * Cached result of isWakeState. refreshState compares against it to detect transitions.
     */
    private var wasAwake = false
    private var sleepScheduler: SleepMonitor? = null
    private val tickListener = object : EventListener<Timer> {
        override fun onEvent(value: Timer) {
            // A failed spawn returns null and is skipped. Rescheduling right after the spawn sees
            // the new child count, so the timer stops once the count reaches tickRate.
            spawnSprite()?.launch()
            updateTimer()
        }
    }

    private val sleepListener = object : EventListener<SleepState> {
        override fun onEvent(value: SleepState) {
            refreshState()
        }
    }

    override fun onAttach() {
        scheduleSleepIntervals()
        tickRate = computeSpeed()
        wasAwake = isWakeState()
        if (wasAwake) {
            // When already awake on attach, the full set of yachts is placed directly on the sea
            // instead of waiting for timer ticks.
            playWakeBursts()
        }
        checkNotNull(sleepScheduler).onChange.add(sleepListener)
        tickTimer.onTick.add(tickListener)
        updateTimer()
    }

    override fun onDetach() {
        removeAll()
        checkNotNull(sleepScheduler).onChange.remove(sleepListener)
        tickTimer.onTick.remove(tickListener)
        // Stopping the timer keeps a pending tick from spawning after detach.
        tickTimer.stop()
    }

    override fun onDispose() {
        sleepScheduler?.dispose()
    }

    override fun onUpdate(delta: UpdateDelta) {
        // Sun times depend on location, so the schedule is rebuilt before the state is refreshed.
        if (delta.all || delta.location) {
            scheduleSleepIntervals()
            refreshState()
        }
    }

    override fun onSetVisible(visible: Boolean) {
        updateTimer()
    }

    override fun matchesName(s: String): Boolean {
        if (s == "q") {
            spawnSprite(-1)?.launch()
            return true
        }
        return false
    }

    override fun onStartShallow() {
        sleepScheduler = SleepMonitor(landscape.clock)
    }

    private fun spawnSprite(i: Int = -1): Yacht? {
        // A band of -1 means a random band from currentSpeedBand; any other value is used as
        // given.
        val speedBand = if (i == -1) {
            currentSpeedBand()
        } else {
            i
        }
        val yacht = Yacht(speedBand)
        add(yacht)
        // The yacht is attached first and detached again if it has no content, so callers get
        // null.
        if (yacht.content == null) {
            remove(yacht)
            return null
        }
        return yacht
    }

    private fun playWakeBursts() {
        repeat(tickRate) {
            spawnSprite()?.placeOnSea(true)
        }
    }

    private fun computeSpeed(): Int {
        val dt = landscape.getWeather()
        // A NaN temperature falls back to 10.
        val g = dt.temperature.getValue().takeIf { !it.isNaN() } ?: 10.0f
        if (g <= 0.0f) {
            return 0
        }
        val b = MathUtil.map(g, 1.0f, 30.0f, 1.0f, 7.0f).roundToInt()
        return if (dt.conditions.isStormy.getValue()) {
            0
        } else {
            b
        }
    }

    fun getWindForce(): Float {
        var wind = landscape.getWindSpeed()
        if (abs(wind) < 4.0f) {
            wind = if (wind > 0.0f) 4.0f else -4.0f
        }
        // The wind magnitude is floored at 4 and squared, keeping its sign. For example, wind 2
        // gives 4*4*0.05 = 0.8, and wind -10 gives -5. A wind of exactly 0 becomes -4.
        return wind * abs(wind) * 0.05f
    }

    private fun currentSpeedBand(): Int {
        val value = Random.nextFloat()
        return when {
            // The random value picks a band: 20% chance of band 2, 40% of band 1, 40% of band 0.
            value < 0.2f -> 2
            value < 0.6f -> 1
            else -> 0
        }
    }

    private fun refreshState() {
        var changed = false
        // Sprites are rebuilt only when the wake state or the rate actually changes. The rate is
        // set first, as isWakeState requires a nonzero rate.
        val speed = computeSpeed()
        if (tickRate != speed) {
            tickRate = speed
            changed = true
        }
        val awake = isWakeState()
        if (wasAwake != awake) {
            wasAwake = awake
            changed = true
        }
        if (changed) {
            removeAll()
            if (wasAwake) {
                playWakeBursts()
            }
            updateTimer()
        }
    }

    private fun isWakeState(): Boolean {
        return checkNotNull(sleepScheduler).getCurrentName() == "wake" && tickRate != 0
    }

    private fun updateTimer() {
        // The timer runs only while visible, awake and below the target count. Otherwise it stays
        // stopped.
        val active = isVisible() && wasAwake && tickRate > children.size
        tickTimer.stop()
        if (!active) {
            return
        }
        val speed = getTimeSpeed()
        // Interval shrinks with stronger wind, faster time and more boats.
        val interval = 1.0f / abs(getWindForce() * speed) * 50.0f * 1000.0f / tickRate
        tickTimer.setInterval(interval.toLong())
        tickTimer.start()
    }

    private fun scheduleSleepIntervals() {
        val sp = landscape.getMomentModel().getSunTimes()
        val wake = sp.getSunrise()
        val sleep = sp.getSunset()
        val intervals = mutableListOf<SleepState>()
        // If either sun time is 0, an empty state list is set.
        if (wake != 0L && sleep != 0L) {
            // Sleep starts one hour after the sunset hour.
            intervals.add(SleepState(Clock.toHours(sleep) + 1, "sleep"))
            intervals.add(SleepState(Clock.toHours(wake), "wake"))
        }
        checkNotNull(sleepScheduler).setStates(intervals)
    }

    fun releaseSprite(seaSprite: Yacht?) {
        seaSprite?.dispose()
        // A released yacht is replaced immediately while the count is below target.
        if (tickRate > children.size) {
            spawnSprite()?.launch()
        }
    }

    fun getSeaActor(): Sea {
        // The cast throws if the parent is not a Sea.
        return parent as Sea
    }
}
