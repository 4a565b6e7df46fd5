package app.village

import actor.command.CommandGo
import app.arena.ScriptArenaActor
import app.command.NamedAnimationCommand

/**
 * A chicken's life at night: it pecks at its home spot ([variant] is that node of the arena's walk
 * graph), runs off when scared or told to, and pecks again where it stops.
 */
class ChickenBehavior(private val variant: Int) : ScriptArenaActor("chicken") {
    private var running = false
    private var node = variant

    fun isRunningAway(): Boolean = running

    fun isAtHome(): Boolean = !running && node == variant

    /** Runs home after [delayMs] milliseconds. */
    fun setRunAwayTimer(delayMs: Long) {
        cancelAll()
        addDelay(delayMs)
        addCallback { runTo2(variant) }
    }

    /** Runs to the walk graph node [target], then pecks there. */
    fun runTo2(target: Int) {
        cancelAll()
        running = true
        node = target
        arenaActor.gaitName = "run"
        add(CommandGo(target))
        addCallback { graze2(target) }
    }

    /** Walks to the walk graph node [target] and pecks there until told otherwise. */
    fun graze2(target: Int) {
        cancelAll()
        running = false
        node = target
        arenaActor.gaitName = "walk"
        add(CommandGo(target))
        add(NamedAnimationCommand("peck/default", loop = true))
    }

    override fun onStart() {
        super.onStart()
        graze2(variant)
    }
}
