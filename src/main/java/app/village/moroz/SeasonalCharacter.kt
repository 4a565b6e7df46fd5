/*
 * Base for seasonal visitors, driven by a timer loop. Each wait is a DelayScript, and its
 * uncancelled finish calls scheduleNextAction. That call waits five minutes if the context is busy
 * or arrival is off. Otherwise it rolls against delayMultiplier, either loading assets and
 * performing the arrival or scheduling another idle wait. doScriptFinish also schedules an idle
 * wait after any uncancelled script.
 */
package app.village.moroz

import app.arena.ArenaActor
import util.Bounds
import debug.DebugFlags
import rs.core.event.EventListener
import script.Script
import script.DelayScript
import village.VillageArena
import kotlin.random.Random
import kotlin.random.nextLong

abstract class SeasonalCharacter(val villageArena: VillageArena) : ArenaActor(villageArena) {
    private val scriptListener = object : EventListener<Script> {
        override fun onEvent(value: Script) {
            if (value.isCancelled) return
            scheduleNextAction()
        }
    }

    init {
        isInteractive = true
    }

    override fun doScriptFinish(script: Script) {
        if (script.isCancelled) return
        scheduleIdleScript()
    }

    abstract fun performArrival()

    protected abstract val isArrivalEnabled: Boolean

    /**
     * Arrival is certain on each roll once the context is ready; before that it succeeds half the
     * time.
     */
    val delayMultiplier: Float
        get() = if (isContextReady) 1f else 0.5f

    fun rescheduleIfIdle() {
        if (isDisposed) return
        scheduleIdleScript()
    }

    private fun playScriptAfter(delay: Long) {
        if (isDisposed) return
        val script = DelayScript(delay)
        script.ticker = ticker
        script.onFinishSignal.add(scriptListener)
        runScript(script)
    }

    private fun scheduleIdleScript() {
        // Draws 60,000 to 300,000 ms and divides by the debug time speed. It is halved when no
        // gift is pending and raised to at least 10,000. At speed 1, a 120,000 draw becomes
        // 60,000.
        val idleDelay = (Random.nextLong(idleDelayRange) / DebugFlags.timeSpeed).toLong()
        // Come back sooner while no gift is pending
        val delay = when (villageArena.fireflies.hasPendingGift()) {
            true -> idleDelay
            else -> (idleDelay * 0.5f).toLong()
        }
        playScriptAfter(if (delay < minScriptDelay) minScriptDelay else delay)
    }

    private fun scheduleNextAction() {
        if (context.isBusy() || !isArrivalEnabled) {
            playScriptAfter(5 * 60000L)
            return
        }
        val chance = Random.nextFloat()
        if (chance < delayMultiplier) {
            loadAsync { performArrival() }
        } else {
            scheduleIdleScript()
        }
    }

    companion object {
        val scriptNames = arrayOf("0", "glow")
        private val idleDelayRange = LongRange(60_000L, 5 * 60_000L)
        val spawnOffset = Bounds(-200f, 150f)

        private val minScriptDelay = 10_000L
    }
}
