/*
 * Base for non-looping human scripts that wait a random pause and then run subclass logic once.
 * scheduleTimers raises a pending flag and queues the delay. The next isThinkingPaused check
 * consumes the flag, calls onFirstStart and reports a pause. Subclasses also supply candidate
 * child scripts, and createSortedGroup picks one of the idle ones.
 */
package grandpa

import actor.command.StopWalkCommand
import app.arena.ActivityResult
import app.ids.RandomPicker
import app.village.human.GoTargetHumanCommand
import app.village.human.ScriptHuman
import rs.core.MpLogger
import app.arena.ArenaTarget

abstract class BaseSequence(id: String) : ScriptHuman(id) {
    /**
     * Each scheduleTimers call sets this, and the first isThinkingPaused that sees it clears it,
     * so onFirstStart runs once per scheduled delay.
     */
    private var pendingStart = false

    init {
        setLoop(false)
    }

    private fun restartTimer() {
        scheduleTimers()
    }

    protected fun scheduleTimers() {
        // 1-30 sec
        var timer = 1000L..30000L
        // With MpLogger.rd set, the range shrinks to exactly 1000 ms, so random() always gives one
        // second.
        if (MpLogger.rd) {
            // 1sec
            timer = 1000L..1000L
        }
        pendingStart = true
        addDelay(timer.random())
    }

    fun startTimers() {
        scheduleTimers()
    }

    /** Stops the actor's walk where it is; the next step comes after the timers' pause. */
    fun stopWalking() {
        add(StopWalkCommand())
        scheduleTimers()
    }

    /**
     * Every call marks the human as exited and queues a fresh random delay before reporting itself
     * blocked.
     */
    override fun isBlocking(): Boolean {
        human.exited()
        restartTimer()
        return true
    }

    override fun isThinkingPaused(): Boolean {
        if (pendingStart) {
            pendingStart = false
            onFirstStart()
            return true
        }
        return super.isThinkingPaused()
    }

    /**
     * Every activity offered to this script is rejected.
     */
    override fun checkActivity(activityId: String): ActivityResult {
        return ActivityResult.REJECT
    }

    protected fun addIntroPanel() {
        val target = ArenaTarget()
        target.setPinned(true)
        val command = GoTargetHumanCommand(target)
        add(command)
    }

    /** True while the sun is above the horizon. */
    protected fun isDay(): Boolean = worldModel.context.getPositions().sun.elevation > 0.0

    protected fun isRaining(): Boolean = worldModel.context.weather.current.precipitation.isRain()

    protected abstract fun createChildren(): Array<ScriptHuman>

    protected abstract fun onFirstStart()

    /**
     * Children get this script's actor first. Only idle children become candidates, each paired
     * with its scale for RandomPicker. Returns null when no child is idle.
     */
    protected fun createSortedGroup(): ScriptHuman? {
        val children = createChildren()
        for (script in children) {
            script.actor = actor
        }
        val collection = ArrayList<ScriptHuman>()
        for (script in children) {
            if (script.isIdle()) {
                collection.add(script)
            }
        }
        val available = collection.toTypedArray()
        val selectPoints = ArrayList<Pair<Float, ScriptHuman>>()
        available.forEach {
            val selectPoint = Pair(it.scale, it)
            selectPoints.add(selectPoint)
        }
        if (selectPoints.isEmpty()) return null
        var picker = RandomPicker(selectPoints.toTypedArray())
        return picker.pick() as ScriptHuman
    }
}
