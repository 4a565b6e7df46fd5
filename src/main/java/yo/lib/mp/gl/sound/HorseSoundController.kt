/*
 * Plays horse or cow sounds, chosen by type, on a scheduler and an audio pool of its own. start
 * sets the delay scale and queues the first sound; each task plays its sound and queues the next,
 * so the chain runs until the scheduler is disposed. Muting and disposal are passed to both the
 * scheduler and the pool.
 */
package yo.lib.mp.gl.sound

import audio.AudioPoolProvider
import audio.VolumeProvider
import sound.SoundManager
import kotlin.random.Random
import random.RandomUtil
import timer.ScheduledTask
import timer.Scheduler

class HorseSoundController(soundManager: SoundManager, private val type: Int) {
    private val pool = AudioPoolProvider.getPool(soundManager)

    private var volumeProvider: VolumeProvider? = null
    private var volume = 0f
    private var sound: ScheduledTask? = null
    private val queue = Scheduler()

    private fun doScheduleSound() {
        var soundName: String? = null
        // With volume 150000 the delay is up to 300000 ms; before start volume is 0, so the delay
        // is 0.
        val delay = (Random.nextFloat() * volume * 2).toLong()
        // type 0 is a horse, type 1 is a cow
        when (type) {
            0 -> {
                val r = Random.nextFloat()
                // For a horse: a long neigh 5 percent of the time, a neigh 15 percent, and a snort
                // the remaining 80 percent.
                soundName = if (r < 0.05) RandomUtil.pick(neighLongNames) else if (r < 0.2) RandomUtil.pick(neighNames) else RandomUtil.pick(snortNames)
            }
            1 -> soundName = RandomUtil.pick(cowNames)
        }
        // Only one sound is pending at a time; a queued one is cancelled before the next is
        // scheduled.
        sound?.let { queue.cancel(it) }
        val task = HorseSoundTask(delay, soundName)
        queue.schedule(task)
        sound = task
    }


    fun dispose() {
        queue.dispose()
        pool.dispose()
    }


    fun setMuted(isMuted: Boolean) {
        queue.setMuted(isMuted)
        pool.setMuted(isMuted)
    }

    fun setVolumeProvider(provider: VolumeProvider?) {
        this.volumeProvider = provider
    }

    fun start() {
        volume = 150000f
        if (!volume.isNaN()) {
            doScheduleSound()
        }
    }

    fun playNamed(name: String?) {
        val name = "core/" + name
        // The provider's value, or 0 without a provider, goes in as the third play argument.
        val pan: Float = volumeProvider?.run() ?: 0f
        pool.play(name, 1f, pan, 0)
    }

    private inner class HorseSoundTask(delay: Long, private val soundName: String?) : ScheduledTask(delay) {
        override fun run(isDisposed: Boolean) {
            sound = null
            if (isDisposed) return
            playNamed(soundName)
            doScheduleSound()
        }
    }

    companion object {
        val snortNames = arrayOf("horse_snort-01", "horse_snort-02", "horse_snort-03")


        val neighNames = arrayOf("horse_neigh-01", "horse_neigh-02")
        val mooNames = arrayOf("moo-01", "moo-02", "moo-03", "moo-04")
        private val mooFarNames = arrayOf("moo_far-02")


        val neighLongNames = arrayOf("horse_neigh_long-01")

        /**
         * Cows draw only from the moo names.
         */
        val cowNames: Array<String>
            get() = mooNames
    }
}
