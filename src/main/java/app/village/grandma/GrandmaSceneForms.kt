package app.village.grandma

import app.arena.ArenaActor
import app.arena.ArenaLevel
import app.arena.ArenaTarget
import app.arena.BaseArena
import app.arena.ScriptArenaActor
import logging.Log
import script.Script
import weather.WorldContext

/* The forms grandma's ski and yoga scenes call on their scripts and actors. */

/** Grandma, the actor the script drives. */
val GrandmaScript.grandma: GrandmaActor
    get() = human

/** The arena the script's actor lives in. */
val ScriptArenaActor.baseArena: BaseArena
    get() = actorModel

/** The script the actor runs, null when none. */
val ArenaActor.currentScript: Script?
    get() = getCurrentScript()

/** The level the actor walks on; setting it puts the actor at that level's depth. */
var ArenaActor.worldLevelId: ArenaLevel.LevelId
    get() = levelId
    set(value) {
        levelId = value
    }

/** The actor's heading angle. */
var ArenaActor.angle: Float
    get() = headingAngle
    set(value) {
        headingAngle = value
    }

/** Plays [name] as the actor's base (track 0) clip. */
fun ArenaActor.setBaseAnim(name: String) = setBaseAnimation(name)

/** Whether the weather is loaded with precipitation (rain or snow falls). */
val WorldContext.isLoaded: Boolean
    get() = current.precipitation.isActive()

/** The landscape's season id, null when none. */
val ScriptArenaActor.seasonId: String?
    get() = getLandscapeContext().seasonId

/** Queues the clip [name] as the next step. */
fun ScriptArenaActor.playNamed(name: String) = playNamedAnimation(name)

/** Ends the script once the commands queued so far have run. */
fun ScriptArenaActor.stopScript() = endActivity()

/** Ends the script at once. */
fun ScriptArenaActor.finishNow() = finish()

/** Whether the target keeps its place. */
var ArenaTarget.isFixed: Boolean
    get() = isFixed()
    set(value) = setFixed(value)

/** Records [value] under [key] for crash reports. */
fun Log.record(key: String, value: Int) = putInt(key, value)
