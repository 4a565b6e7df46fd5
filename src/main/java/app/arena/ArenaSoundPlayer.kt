/*
 * Plays sounds for one arena actor. Each sound is loaded through the arena's sound manager and
 * gets a stereo pan and volume, taken from where the actor sits on screen, before it starts. The
 * delayed variants post work to the clock's thread controller. The path and village variants drop
 * playback if the actor is disposed by the time it runs; playSoundAfter does not check. playById
 * keeps one handle per id.
 */
package app.arena

import geometry.Point2
import math.MathUtils
import sound.AudioHandle
import app.thread.Clock
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min

class ArenaSoundPlayer(private val arenaActor: ArenaActor) {

    val arena: BaseArena
        get() = arenaActor.arena

    fun playSound(path: String, loop: Boolean = false, volume: Float = 1f): AudioHandle {
        val sound = arena.projector.load(path)
        playSoundObject(sound, loop, volume)
        return sound
    }

    fun playSoundObject(sound: AudioHandle, loop: Boolean = false, volume: Float = 1f) {
        applyPanAndVolume(sound, volume)
        sound.setLoops(if (loop) -1 else 0)
        sound.play()
    }

    fun playSoundAfter(delay: Long, sound: AudioHandle, loop: Boolean = false, volume: Float = 1f) {
        // checkNotNull throws IllegalStateException when Clock has no thread controller at the
        // moment of the call, not when the delay ends.
        checkNotNull(Clock.threadController).postDelayed({ playSoundObject(sound, loop, volume) }, delay)
    }

    fun playSoundPathAfter(delay: Long, path: String, loop: Boolean = false, volume: Float = 1f) {
        checkNotNull(Clock.threadController).postDelayed({
            if (arenaActor.isDisposed) return@postDelayed
            playSound(path, loop, volume)
        }, delay)
    }

    /** Plays the sound at [path] once. */
    fun playSoundOn(path: String): AudioHandle = playSound(path)

    /** Plays the village sound [name] once (a voice: a bark, a howl). */
    fun playVoice(name: String, volume: Float = 1f): AudioHandle = playVillageSound(name, false, volume)

    fun playVillageSound(name: String, loop: Boolean = false, volume: Float = 1f): AudioHandle {
        val sound = arena.projector.load("village/$name")
        sound.setName(name)
        playSoundObject(sound, loop, volume)
        return sound
    }

    fun playVillageSoundAfter(delay: Long, name: String, loop: Boolean = false) {
        checkNotNull(Clock.threadController).postDelayed({
            if (arenaActor.isDisposed) return@postDelayed
            playVillageSound(name, loop)
        }, delay)
    }

    private val soundsById = HashMap<Long, AudioHandle>()

    /** Plays the sound under an id; a sound still playing under the same id is stopped first. */
    fun playById(id: Long, path: String, loop: Boolean = false, volume: Float = 1f): AudioHandle {
        soundsById.remove(id)?.stop()
        val sound = playSound(path, loop, volume)
        soundsById[id] = sound
        return sound
    }

    /**
     * Pan runs from -1 at the stage's left edge to 1 at its right. For example, on a 1000-wide
     * stage, x=0 gives -1 and x=500 gives 0. Volume is half the requested value at centre and
     * falls as exp(-|pan|) toward the edges. Depth past worldZ 740 fades it further: worldZ 1240
     * gives exp(-1)≈0.37. A last factor is smoothStep of the actor's offset from the viewport
     * centre between 0.5 and 0.65.
     */
    fun applyPanAndVolume(sound: AudioHandle, volume: Float = 1f) {
        val global = arena.getContainer().localToGlobal(Point2(arenaActor.getScreenX(), arenaActor.getScreenY()))
        val pan = global.values[0] / arena.requireStage().width * 2f - 1f
        val volume2 = exp(-abs(pan)).times(volume).times(.5f)
        val scale = exp(-max(arenaActor.worldZ - 740f, 0f) / 500f)
        val pan2 = arenaActor.getScreenX() / arenaActor.getLandscape().viewportWidth - 0.5f
        val scaleVolume = MathUtils.smoothStep(abs(pan2), 0.65f, 0.5f)
        // Only the pan sent to the sound is clamped. volume2 uses the unclamped pan, so an actor
        // beyond the stage edge gets a smaller volume still.
        sound.setPan(min(max(pan, -1f), 1f))
        sound.setVolume(volume2 * scale * scaleVolume)
    }


    fun play(sound: AudioHandle) = playSoundObject(sound)

    companion object {
        /** Keeps a looping sound's pan and volume on its actor as the actor moves. */
        fun updateLoop(host: ArenaSoundPlayer, sound: AudioHandle) = host.applyPanAndVolume(sound)
    }
}
