package app.grandma

import app.arena.ArenaActor
import app.arena.DuelScripts
import app.arena.ScriptArenaActor
import app.village.grandma.GrandmaActor
import app.village.human.SkateSoundHelper
import grandpa.GrandpaScene2
import landscape.spine.SpineActor
import rs.lib.mp.gl.actor.Actor
import script.Script

/* The forms the two-character scenes of this package call on their actors. */

/** Whether the actor (a spine actor) is in, or going to, the activity [activityId]. */
fun Actor.isActivityActive(activityId: String): Boolean = (this as SpineActor).isActivityActive(activityId)

/** Enters the activity the actor is going to. */
fun Actor.enterGoingActivity2() = (this as SpineActor).enterGoingActivity()

/** The activity the actor is still going to, null once entered. */
val SpineActor.goingActivity2: String?
    get() = goingActivity

/** A flag mask tested against an unsigned bit, as the tree's scenes write it. */
infix fun Int.and(other: UInt): UInt = toUInt() and other

/** Whether the actor is in, or going to, the activity [activityId]. */
fun SpineActor.isInActivity(activityId: String): Boolean = isActivityActive(activityId)

/** The activity the actor is still going to (null once entered), as the pair scenes compare it. */
fun SpineActor.currentActivity(): String? = goingActivity

/** Grandma, grandpa's partner in a pair scene. */
fun GrandpaScene2.partner(): GrandmaActor = getGrandpaPos()

/** Grandma, who joins grandpa's pair scene. */
fun GrandpaScene2.companionHuman(): GrandmaActor = getGrandpaPos()

/** Joins the script to the pair [scene], which then drives its turns. */
fun ScriptArenaActor.joinScene(scene: DuelScripts) = setInteraction(scene)

/** Marks the script's actor busy (or free) for the other scripts. */
fun ScriptArenaActor.setBusy(value: Boolean) {
    arenaActor.isBusy = value
}

/** Loads the skating sounds before the pair starts. */
fun SkateSoundHelper.prepare() = start()

/** Joins the script to the pair [scene], as the photo scene names it. */
fun ScriptArenaActor.joinActivity(scene: DuelScripts) = setInteraction(scene)

/** Queues [script] (a walk) as the next step. */
fun ScriptArenaActor.pushCommand(script: Script) = addMoveCommand(script)

/** Drops the commands still queued for the actor's running script. */
fun ArenaActor.clearCommands() {
    (getCurrentScript() as? ScriptArenaActor)?.commandProcessor?.clearQueue()
}

/** The actor's light fraction, as the photo flash hands it on. */
val ArenaActor.lightFraction2: Float
    get() = lightFraction
