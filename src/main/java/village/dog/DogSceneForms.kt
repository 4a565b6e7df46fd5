package village.dog

import app.command.Command
import app.arena.ScriptArenaActor

/* The forms the dog's scenes call the village's members by. */

/** The script a command runs in. */
internal fun Command.getScript(): ScriptArenaActor = script

/** Where the dog hid its bone; null when none is hidden. */
internal fun DogActor.setBoneLocation(value: DogActor.BoneLocation?) {
    boneLocation = value
}

/** A dog's animation with its sound: the animation's "snd" events bark. */
typealias SoundCommand = DogSoundAnimAction

/** The ground the dog stands on: its level. */
internal val DogActor.groundZ: app.arena.ArenaLevel.LevelId
    get() = levelId
