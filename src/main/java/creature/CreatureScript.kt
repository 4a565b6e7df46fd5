package creature

import script.Script

/** A script that drives a creature: started, ticked and stopped, with the tasks it runs meanwhile. */
abstract class CreatureScript(val creature: Creature) : Script() {
    private val tasks = ArrayList<SitTask>()

    fun runTask(task: SitTask) {
        tasks.remove(task)
        tasks.add(task)
    }

    protected open fun onTick(dtMs: Long) {}

    protected open fun onStop() {}

    override fun doTick(delta: Long) {
        for (task in tasks.toList()) task.tick(delta)
        tasks.removeAll { it.isBegun }
        onTick(delta)
    }

    override fun doFinish() {
        tasks.clear()
        onStop()
    }
}

/**
 * Brings a walking creature to a sit: once it has walked at its slowest pace (0.02 px/ms times its
 * scale) for [SLOW_TIME] ms, it stands (its speed turns NaN); [begin] then sets it down.
 */
class SitTask(private val creature: Creature) {
    private var slowTime = 0L
    var isBegun = false
        private set

    fun tick(dt: Long) {
        val speed = creature.speed
        if (speed.isNaN()) return
        slowTime = if (speed <= creature.scale * 0.02f + 1e-6f) slowTime + dt else 0L
        if (slowTime >= SLOW_TIME) creature.speed = Float.NaN
    }

    fun begin() {
        isBegun = true
        creature.setWalking(false)
    }

    companion object {
        const val SLOW_TIME = 2000L
    }
}
