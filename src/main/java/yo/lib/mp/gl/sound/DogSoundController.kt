/*
 * Schedules random dog barks on the context's playback scheduler, one pending task at a time.
 * scheduleSound picks a bark and a delay of up to a minute; barks 3, 4, 5 and 10 may then repeat
 * at gaps of 0.2 to 0.7 seconds. Each task plays its bark and schedules the next, so after the
 * first update call the chain runs by itself.
 */
package yo.lib.mp.gl.sound

import kotlin.random.Random
import random.RandomUtil
import timer.ScheduledTask
import time.units.AnimationNames

class DogSoundController(soundContext: SoundContext) : SoundController(soundContext) {
    private var sound: ScheduledTask? = null
    private var index = 1
    private val maxIndex = 11
    /**
     * Maps a bark index to the upper bound of its repeat count draw; barks absent here never
     * repeat.
     */
    private val repeatCounts = mapOf(3 to 4, 4 to 4, 5 to 2, 10 to 4)
    private var pitchIndex = 0
    private var volume = 0f
    private var repeatsLeft = 0
    private var delayMs = 0L
    private fun playBarkAfter(index: Int, delayMs: Long) {
        val sound1 = sound
        if (sound1 != null) {
            soundContext.playbackHandler.cancel(sound1)
        }
        val task = DogBarkTask(delayMs, index)
        soundContext.playbackHandler.schedule(task)
        sound = task
    }

    private fun playDogSound(index: Int, pitch: Float) {
        val name = "core/" + getDogName(index)
        // A random volume between 0.25 and 0.5.
        val volume = (Random.nextFloat() * 0.5f + 0.5f) * 0.5f
        pool.play(name, volume, pitch, 0)
    }

    fun playNext() {
        index++
        if (index > maxIndex) {
            index = 1
        }
        playDogSound(index, 0f)
    }

    fun getDogName(index: Int): String {
        return "dog-" + AnimationNames.formatIndex(index)
    }

    fun scheduleSound() {
        if (repeatsLeft != 0) {
            repeatsLeft--
            playBarkAfter(pitchIndex, delayMs)
            return
        }
        val frequency = 60000L
        val delay = (frequency * Random.nextFloat()).toLong()
        val index = RandomUtil.nextInt(1, maxIndex)
        pitchIndex = index
        volume = RandomUtil.nextFloat(-1f, 1f)
        val coef = repeatCounts[pitchIndex] ?: 0
        repeatsLeft = 0
        delayMs = 0
        if (coef != 0) {
            repeatsLeft = RandomUtil.nextInt(2, coef) - 1
            delayMs = (RandomUtil.nextFloat(0.2f, 0.7f) * 1000L).toLong()
        }
        playBarkAfter(pitchIndex, delay)
    }

    fun update() {
        // A pending bark means the chain is running, so repeated calls never stack tasks.
        if (sound != null) return
        scheduleSound()
    }

    private inner class DogBarkTask(delay: Long, private val index: Int) : ScheduledTask(delay) {
        override fun run(isDisposed: Boolean) {
            // Cleared first so that, once the task is disposed, update can start a fresh chain.
            sound = null
            if (isDisposed) return
            playDogSound(index, volume)
            scheduleSound()
        }
    }
}
