package app.grandma

import app.arena.ArenaActor
import app.arena.ArenaTarget
import app.arena.DuelScripts
import app.arena.LevelCatalog
import app.arena.ScriptArenaActor
import app.arena.SpineAnimationPlayer
import app.landscape2.Landscape
import app.walk.LevelLookup
import grandpa.Grandpa
import landscape.spine.AnimationParams
import navigation.NavMesh
import random.RandomSource
import village.tree.TreeActor
import village.tree.TreeWindController
import village.VillageArena
import village.VillageLandscape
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

/* The forms the patty-cake scene calls. */

/** The village arena the pair plays in. */
fun VillageActorBase.getScene(): VillageArena = scene

/** Grandma's script in the pair (actor B's), whose depth grandpa is ordered by. */
val VillageActorBase.sceneActor: ScriptArenaActor
    get() = scriptB

/** The arena's levels. */
fun VillageArena.getMask(): LevelCatalog = getActorFactory()

/** The level of the area [area]. */
fun LevelCatalog.lookup(area: LevelLookup.AreaType): LevelLookup = requireLevel(area) as LevelLookup

/** The level's near edge: its depth. */
val LevelLookup.bottom: Float
    get() = z

/** A walk node's spot: size[0] its x, size[1] its depth. */
class NodeBody(val size: FloatArray)

/** A node's spot, as the pair scenes place their targets by it. */
class NodePosition(val body: NodeBody)

/** The walk node [nodeId] of the village arena's graph. */
fun Landscape.findPosition(nodeId: Int): NodePosition =
    NodePosition(NodeBody((this as VillageLandscape).arena2.getActorSettings().getNode(nodeId).position.values))

/** The activity the actor is still going to, null once entered. */
@JvmName("goingActivity2Of") fun SpineActor.getGoingActivity2(): String? = goingActivity

/** Queues [script] (a walk) as the next step. */
fun ScriptArenaActor.addHumanCommand(script: Script) = addMoveCommand(script)

/** Points grandpa's script back at the patty-cake [scene], which then drives its turns; until it does, he stands a beat in his idle pose. */
fun ScriptArenaActor.setPattyCakeScene(scene: DuelScripts) {
    setInteraction(scene)
    addPlay("idle/0")
}

/** The lines grandpa says when a game ends without laughter. */
fun Grandpa.Companion.randomLine(): Array<String> = arrayOf("mini_scene/it_seemed", "mini_scene/forgot_something")

/** The actor whose pseudo depth the script sets. */
val ScriptArenaActor.pseudoZTarget: SpineActor
    get() = arenaActor

/** Attaches [actor] to this actor at ([x], [y]), so it moves with it. */
fun SpineActor.attachToContainer(actor: SpineActor, x: Float, y: Float) = attachActor(actor, x, y)

/** Whether the actor is attached to another. */
fun SpineActor.hasOwner(): Boolean = hasOwner

/** Puts the actor back in its standing pose. */
fun ArenaActor.resetPlayback() = resetPose()

/* The forms the swing scene calls. */

/** The tree whose swing the pair plays on. */
fun TreeWindController.getTree(): TreeActor = tree

/** Marks the tree's swing as taken into use. */
fun TreeWindController.setSwingActive(value: Boolean) {
    swingActive = value
}

/** The actor on the tree's swing, null while it is free. */
fun TreeWindController.getSwingOwner(): SpineActor? = swingOwner

fun TreeWindController.setSwingOwner(owner: SpineActor?) {
    swingOwner = owner
}

/** Whether [actor] is attached to this actor. */
fun SpineActor.hasAttached(actor: SpineActor): Boolean = hasAttachment(actor)

/** Attaches [actor] to this actor's slot [slotName] at bone [boneName]. */
fun SpineActor.attach(actor: SpineActor, slotName: String, boneName: String) = attachActor(actor, slotName, boneName)

/** Takes [actor] off this actor. */
fun SpineActor.detach(actor: SpineActor) = detachActor(actor)

/** The actor the script drives. */
fun ScriptArenaActor.getActor(): ArenaActor = arenaActor

/** Joins the script to the pair [scene], as the swing names it. */
fun ScriptArenaActor.runBehavior(scene: DuelScripts) = setInteraction(scene)

/** Sets the target's depth offset from its node. */
fun ArenaTarget.setZOffset(value: Float) {
    zOffset = value
}

/** The shared random source. */
val RandomSource.global: RandomSource
    get() = this

/** A value from [from] up to, not including, [until]. */
fun RandomSource.nextInt(from: Int, until: Int): Int = from + nextInt(until - from)

/** The village's tree, as the swing's clip command reaches it from its script. */
val app.command.Command.animPlayer: TreeActor
    get() = (script.sceneContext as VillageArena).valueHolder.getTree()
