package village.dog

import app.abduction.AbductionScenario
import app.arena.ArenaActor
import app.command.FlyCommand
import geometry.Vector3
import landscape.spine.SpineActor
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer

// The forms in which the dog's UFO scene calls the flight, actor and scenario members.

var FlyCommand.animationName: String?
    get() = getAnimationName()
    set(value) = setAnimationName(value)

/** The flight's direction in world space. */
var FlyCommand.direction4: Vector3?
    get() = getDirection()
    set(value) = setDirection(value)

fun SpineActor.setMirrored(value: Boolean) {
    isMirrored = value
}

fun SpineActor.setIdleLocked(value: Boolean) {
    isIdleLocked = value
}

fun SpineActor.setStanding(value: Boolean) {
    isStanding = value
}

/** The gait the actor takes when it moves on from its idle. */
fun SpineActor.setIdleLabel(value: String) {
    gaitName = value
}

val SpineActor.screenScale: Float get() = getScreenScale()

val ArenaActor.worldScale: Float get() = getWorldScale()

fun AbductionScenario.setXOffset(value: Float) {
    xOffset = value
}

/** Adds [child] to the arena's container, which is there once the arena is on stage. */
fun DisplayObjectContainer?.addChild(child: DisplayObject) {
    checkNotNull(this) { "container is null" }.addChild(child)
}
