package app.command

import app.arena.ScriptArenaActor
import java.util.WeakHashMap

/**
 * A sync point of a duel: finishes once each partner script (ScriptArenaActor.listeners) has
 * reached as many sync points as this script, or has finished.
 */
class SyncCommand : Command() {
    private var point = 0

    override fun start() {
        point = (reached[script] ?: 0) + 1
        reached[script] = point
        update(0f)
    }

    override fun update(dt: Float) {
        if (script.listeners.all { (reached[it] ?: 0) >= point || it.isFinished() }) finish()
    }

    companion object {
        /** Sync points each script has reached. */
        private val reached = WeakHashMap<ScriptArenaActor, Int>()
    }
}
