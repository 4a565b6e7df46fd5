package animal

import actor.command.ScriptedWalk
import app.arena.ArenaActor
import landscape.spine.SpineActor

// The forms in which the walk-through calls the actor and walk members.

/** Whether the actor is on the scene, not idle off it. */
fun ArenaActor.isActivated(): Boolean = !isIdle

fun SpineActor.setWalkSpeed(value: Float) {
    walkSpeed = value
}

fun ScriptedWalk.setArrived(value: Boolean) {
    arrived = value
}

fun ScriptedWalk.setStopTrack(value: Boolean) {
    stopTrack = value
}
