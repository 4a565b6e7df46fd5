package app.grandma

import app.arena.ArenaActor
import app.arena.ArenaSoundPlayer
import app.arena.BaseArena
import app.arena.LevelCatalog
import app.arena.ScriptArenaActor
import app.command.Command
import app.ids.RandomPicker
import app.village.human.VillageHuman
import app.walk.LevelLookup
import geometry.Point2
import grandpa.Grandpa
import navigation.NavMesh
import script.Script
import sound.AudioHandle
import village.VillageArena

/* The forms the snowball fight (SnowballPlayScene) calls. */

/** Grandpa's script in the pair (actor A's). */
fun VillageActorBase.grandpaScript(): ScriptArenaActor = scriptA

/** Grandma's script in the pair (actor B's). */
fun VillageActorBase.grandmaScript(): ScriptArenaActor = scriptB

/** The arena's levels. */
val VillageArena.levels: LevelCatalog
    get() = getActorFactory()

/** The level's base: its depth. */
val LevelLookup.baseY: Float
    get() = z

/** The arena's walk graph, whose nodes are the scene's positions. */
val BaseArena.positions: NavMesh
    get() = getActorSettings()

/** The walk node [id]. */
fun NavMesh.get(id: Int): NavMesh.Node = getNode(id)

/** A point's coordinates: x, then y (the depth). */
val Point2.coords: FloatArray
    get() = values

/** Grandpa, grandma's partner. */
fun VillageArena.getGrandpaActor(): Grandpa = grandpa

/** The world x just past the viewport's edge on [side]. */
fun ArenaActor.getOffViewportWorldXDefaults(side: Int): Float = getOffViewportWorldX(side)

/** Queues [go] (a walk) as the next step. */
fun ScriptArenaActor.addGoCommand(go: Script) = addMoveCommand(go)

/** The script's own actor, a human of the village. */
val ScriptArenaActor.ownActor: VillageHuman
    get() = arenaActor as VillageHuman

/** Queues the clip [name] behind the script's commands. */
fun ScriptArenaActor.playAnimationQueued(name: String) = playAnimation(name)

/** The script's sound player. */
fun ScriptArenaActor.getStateMachine(): ArenaSoundPlayer = stateMachine

/** Plays a snowball's hit [sound]. */
fun ArenaSoundPlayer.playHitSound(sound: AudioHandle?) {
    if (sound != null) playSoundObject(sound)
}

/** The command's script. */
fun Command.script(): ScriptArenaActor = script

/** The actor's activity as the pair scenes compare it (the one it is still going to, null once entered). */
val landscape.spine.SpineActor.currentActivity: String?
    get() = goingActivity

/** Puts the actor back in its plain state. */
fun ArenaActor.clearState() = resetState()

/** One of the weighted choices, at random. */
fun <T> RandomPicker<T>.select(): T = pick()
