package fairytale.scene

import app.arena.ArenaActor
import rs.core.event.EventListener
import script.DelayScript
import script.Script
import debug.DebugFlags
import village.VillageArena
import kotlin.random.Random
import kotlin.random.nextLong

/**
 * Abstract base for fairy-tale fly actors (BabaYaga, Witch).
 *
 * Lifecycle: [startCycle] plays a random-duration idle DelayScript; when it finishes
 * [chooseNextAction] decides whether to start a fly-through or repeat the idle delay.
 * Subclasses implement [runFlyThrough] (the actual fly effect) and [getGlowNames]
 * (glow slot names applied in [updateColorTransform2]).
 */
abstract class FlyActor(arena: VillageArena) : ArenaActor(arena) {
    private val scriptFinishListener = object : EventListener<Script> {
        override fun onEvent(value: Script) {
            // A skipped delay does not start the next cycle, so skipping a script stops the loop
            // here.
            if (value.isCancelled) return
            chooseNextAction()
        }
    }

    private fun playFlyScript() {
        if (isDisposed) return
        // Picks 120,000 to 599,999 (nextLong's end is exclusive) and divides by the debug speed,
        // so a speed of 2 halves the wait, e.g. 300,000 becomes 150,000.
        val timeout = (Random.nextLong(delayRange) / DebugFlags.timeSpeed).toLong()
        val script = DelayScript(timeout)
        script.ticker = landscapeView.landscape.getRenderer().clock
        script.onFinishSignal.add(scriptFinishListener)
        runScript(script)
    }

    private fun chooseNextAction() {
        val weather = context.weather
        val clear = weather.isClear() && !weather.isOvercast()
        // A fly-through needs the sun more than 6 degrees below the horizon and weather that is
        // not plain clear; otherwise the idle delay repeats.
        if (sunAltitude < -6 && !clear && Random.nextFloat() < getStepScale()) {
            loadAsync { runFlyThrough() }
        } else {
            playFlyScript()
        }
    }

    override fun updateColorTransform2() {
        super.updateColorTransform2()
        applyLightSlots(getGlowNames())
    }

    /** Chance per idle cycle that a fly-through starts. */
    fun getStepScale(): Float {
        // Between -6 (exclusive) and 1 (inclusive) the chance is 1, but chooseNextAction only asks
        // when elevation is below -6, so there this branch never applies.
        if (sunAltitude <= 1f && sunAltitude > -6) {
            return 1f
        }
        if (context.getSeasonalEvents().isSeasonActive || DebugFlags.forceHolidays) {
            return 0.1f
        }
        return 0.01f
    }

    fun startCycle() {
        if (isDisposed) return
        playFlyScript()
    }

    /**
     * After a script finishes unskipped, including a fly-through, a new idle delay starts.
     */
    override fun doScriptFinish(script: Script) {
        if (script.isCancelled) return
        playFlyScript()
    }

    /** Runs the flight effect in a subclass-defined fly-through sequence. */
    abstract fun runFlyThrough()

    /** Returns the glow slot names for this actor's colour-transform batch, used by [updateColorTransform2]. */
    abstract fun getGlowNames(): Array<String>

    companion object {
        private val delayRange = LongRange(120_000L, 600_000L)
    }
}
