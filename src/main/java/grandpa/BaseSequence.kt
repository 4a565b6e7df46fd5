package grandpa

import app.arena.ActivityResult
import app.ids.RandomPicker
import app.village.human.GoTargetHumanCommand
import app.village.human.ScriptHuman
import rs.core.MpLogger
import village.VillageTarget

abstract class BaseSequence(id: String) : ScriptHuman(id) {
    private var pendingStart = false

    init {
        setRestartable(false)
    }

    private fun restartTimer() {
        scheduleTimers()
    }

    protected fun scheduleTimers() {
        // 1-30 sec
        var timer = 1000L..30000L
        if (MpLogger.rd) {
            // 1sec
            timer = 1000L..1000L
        }
        // Makes the next isThinkingPaused call run onFirstStart once.
        pendingStart = true
        startDelay(timer.random())
    }

    fun startTimers() {
        scheduleTimers()
    }

    /**
     * Marks the human as exited and reschedules, so this script always blocks.
     */
    override fun isBlocking(): Boolean {
        getHuman().exited()
        restartTimer()
        return true
    }

    override fun isThinkingPaused(): Boolean {
        // Consumed once per scheduled timer: onFirstStart runs and thinking stays paused for that
        // tick.
        if (pendingStart) {
            pendingStart = false
            onFirstStart()
            return true
        }
        return super.isThinkingPaused()
    }

    override fun checkActivity(activityId: String): ActivityResult {
        return ActivityResult.REJECT
    }

    protected fun addIntroPanel() {
        val target = VillageTarget()
        target.setPinned(true)
        val command = GoTargetHumanCommand(target)
        runCommand(command)
    }

    protected abstract fun createChildren(): Array<ScriptHuman>

    protected abstract fun onFirstStart()

    protected fun createSortedGroup(): ScriptHuman {
        val children = createChildren()
        // Actors are bound before isIdle is checked, since idleness may depend on the actor.
        for (script in children) {
            script.bindActor(actor)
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
            // Each idle child is weighted by getScale6 for the random pick.
            val selectPoint = Pair(it.getScale6(), it)
            selectPoints.add(selectPoint)
        }
        // Picks among idle children only; with none idle the picker has nothing to select from.
        var picker = RandomPicker(*selectPoints.toTypedArray())
        return picker.select() as ScriptHuman
    }
}
