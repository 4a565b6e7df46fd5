/*
 * Schedules bird tweets on the context's playback scheduler while the weather allows. update turns
 * the sound snapshot into a volume, or NaN for silence, and restarts the chain only when that
 * volume changes; each task then plays one random tweet and schedules the next. The stored volume
 * stretches the delays, so a louder setting spaces tweets further apart.
 */
package yo.lib.mp.gl.sound

import kotlin.random.Random
import util.Interpolator
import random.RandomUtil
import timer.ScheduledTask
import time.Clock
import time.units.AnimationNames

class MultiTweetSoundController(soundContext: SoundContext) : SoundController(soundContext) {
    private var sound: ScheduledTask? = null
    private var lastVolume = Float.NaN

    private fun playTweet(name: String, index: Int) {
        val name = "core/" + name
        val pan = RandomUtil.nextFloat(-1f, 1f)
        val volume = (Random.nextFloat() * 0.8f + 0.2f) * 0.5f
        pool.play(name, volume, pan.toFloat(), index)
    }

    private fun scheduleSound() {
        // One time in a hundred the delay is up to 20 seconds; otherwise it is up to 5000 ms times
        // the last volume, so up to 10000 ms at volume 2.
        var delay = if (Random.nextFloat() < 0.01f) (20000 * Random.nextFloat()).toLong() else (Random.nextFloat() * 5000 * lastVolume).toLong()
        var index = 0
        // Two percent of picks fall to tweet 15 or 5: tweet 15 takes 70 percent of those, but only
        // between hours 2 and 8 local time, or whenever location or time are unknown.
        var tweetIndex = if (Random.nextFloat() < 0.98)
            tweetIndices[RandomUtil.nextInt(0, tweetIndices.size - 1)]
        else {
            val context = soundContext.landscapeContext
            val info = context.getLocation().getInfo()
            val realMoment = context.time.getLocalTime()
            val hour = if (info.isValid() && !Clock.isNaN(realMoment)) Clock.hourOf(realMoment) in 2..8 else true
            if (Random.nextFloat() < 0.7 && hour) 15 else 5
        }
        val name = "multi_tweet-" + AnimationNames.formatIndex(tweetIndex)
        // Tweet 5 always keeps index 0; the others get a raised index 30 percent of the time, and
        // from the higher draw 2 percent of the time.
        if (tweetIndex != 5) {
            val r = Random.nextFloat()
            if (r < 0.3f) {
                index = RandomUtil.nextInt(2, 5) - 1
                if (r < 0.02f)
                    index = RandomUtil.nextInt(5, 8) - 1
            }
        }
        val task = ScheduledTweetTask(delay, name, index)
        soundContext.playbackHandler.schedule(task)
        sound = task
    }

    fun update() {
        val context = soundContext
        var volume = Float.NaN
        if (!context.windSpeed.isNaN() && context.windSpeed > 0) {
            volume = 1f * Interpolator.interpolate(context.windSpeed.toFloat(), 0f, 8f, 10f, 1f)
        }
        // Light rain or snow doubles the volume; any other precipitation silences the tweets.
        when (context.weatherState) {
            null -> {}
            "light" -> volume *= 2f
            else -> volume = Float.NaN
        }
        if (context.temperature < 0)
            volume = Float.NaN
        if (context.sunLevel > 12)
            volume = Float.NaN
        if (!volume.isNaN()) {
            val season = context.season
            if (season == "winter" || season == "naked")
                volume = Float.NaN
        }
        // NaN never equals NaN, so while silent each call cancels the pending task again; an
        // unchanged real volume leaves the running chain alone.
        if (lastVolume == volume) return
        lastVolume = volume
        sound?.let { soundContext.playbackHandler.cancel(it) }
        if (!volume.isNaN())
            scheduleSound()
    }

    private inner class ScheduledTweetTask(delay: Long, val name: String, val index: Int) : ScheduledTask(delay) {
        override fun run(isDisposed: Boolean) {
            sound = null
            if (isDisposed) return
            playTweet(name, index)
            scheduleSound()
        }
    }

    companion object {
        private val tweetIndices = intArrayOf(1, 2, 3, 4, 6, 7, 8, 9, 10, 11, 12, 13, 14)
    }
}
