/*
 * Holds the skate sounds and plays them from spine events through the actor's arena sound player.
 * start must run loadSounds before any SkateAnimation gets events, since the three preloaded
 * handles are lateinit. SkateAnimation handles only event type 5. The long, turn and clap events
 * use the preloaded handles. A short event picks a random name from skateSoundNames, avoiding the
 * index stored in the helper from the last pick. dispose stops everything on the sound manager.
 */
package app.village.human

import app.arena.ArenaSoundPlayer
import app.arena.BaseArena
import app.command.NamedAnimationCommand
import app.ids.Random
import random.RandomSource
import sound.AudioHandle
import sound.SoundManager
import time.units.AnimationNames

class SkateSoundHelper(private val arena: BaseArena) {
    /**
     * Index of the last short sound played; starting at 0, the first pick also avoids index 0.
     */
    private var soundIndex = 0
    val soundPlayer: SoundManager by lazy { SoundManager() }
    /**
     * Reading these before loadSounds throws UninitializedPropertyAccessException.
     */
    lateinit var turnSound: AudioHandle
    lateinit var longSound: AudioHandle
    lateinit var clapSound: AudioHandle

    fun stopSounds() {
        soundPlayer.stopAll()
    }

    fun start() = loadSounds()

    fun dispose() = stopSounds()

    fun loadSounds() {
        longSound = soundPlayer.load("village/skate_long.ogg")
        longSound.prepare()
        turnSound = soundPlayer.load("village/skate_turn.ogg")
        turnSound.prepare()
        clapSound = soundPlayer.load("village/clapd_loud")
        clapSound.prepare()
    }

    class SkateAnimation(private val helper: SkateSoundHelper, animName: String) :
        NamedAnimationCommand(animName) {
        override val name: String = "action($animName)"
        val track2: ArenaSoundPlayer
            get() = script.arenaActor.arenaSoundPlayer

        override fun onSpineEvent(type: Int, eventName: String) {
            if (type == 5) {
                when (eventName) {
                    "skate_long" -> {
                        track2.playSoundObject(helper.longSound, volume = 1f)
                    }

                    "skate_turn" -> {
                        track2.playSoundObject(helper.turnSound)
                    }

                    "skate_short" -> {
                        val list = skateSoundNames
                        var randomIndex = Random.nextIndex(list.toList())
                        // Avoid repeating the previous short sound
                        if (randomIndex == helper.soundIndex) {
                            randomIndex =
                                (randomIndex + RandomSource.nextInt(list.size - 1) + 1) % list.size
                        }
                        // Short sounds are loaded from the sound manager on every event rather
                        // than held as handles.
                        track2.playSoundObject(helper.soundPlayer.load(list[randomIndex] + ".ogg"), volume = 1f)
                        helper.soundIndex = randomIndex
                    }

                    "clap" -> {
                        track2.playSoundObject(helper.clapSound, volume = 2f)
                    }
                }
            }
        }
    }

    companion object {
        val skateSoundNames: Array<String> = AnimationNames.buildNames("village/skate_short_", 5, 1)
    }
}
