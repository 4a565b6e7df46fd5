/*
 * Spawns motor vessels on a random timer and owns the sound pool they play horns through. The pool
 * lives from onInit to onDispose. A visibility change mutes or unmutes the pool and re-arms the
 * spawn timer.
 */
package sea

import app.ids.Random
import app.landscape2.LandscapePart
import sound.SoundManager
import sound.SoundManagerFactory
import time.Timer

class MotorVesselsPart: LandscapePart() {
    lateinit var soundPool: SoundManager
        private set
    val sea: Sea get() = parent()
    private val timer = Timer(1000, 1)

    /**
     * Every vessel uses channel and steep config 3. A vessel whose sprite failed to attach is
     * removed again and null is returned.
     */
    private fun createVessel(): MotorVessel? {
        val v = MotorVessel(3)
        addChild(v)
        if (v.sprite == null) {
            removeChild(v)
            return null
        }
        return v
    }

    fun stopVessel(vessel: MotorVessel) {
        vessel.dispose()
    }

    private fun updateTimer() {
        val playing = isPlaying()
        timer.stop()
        if (!playing) return
        // With no vessel present, the next spawn may come at once; otherwise it comes after at
        // least a minute. The upper bound is 10 minutes.
        val time = Random.range(if (children.size > 0) 60f else 0f, 10.0f * 60f)
        val delay = (time * 1000).toLong()
        timer.setDelay(delay)
        timer.start()
    }

    override fun onAttach() {
        updateTimer()
        timer.add(timerListener)
    }

    override fun matchesName(name: String): Boolean {
        when (name) {
            "e" -> {
                createVessel()?.placeVessel()
                return true
            }
        }
        return false
    }

    override fun onDetach() {
        removeAllChildren()
        timer.remove(timerListener)
        timer.stop()
    }

    override fun onDispose() {
        soundPool.release()
    }

    override fun onInit() {
        soundPool = SoundManagerFactory.createSoundManager(settings)
    }

    override fun onSetVisible(value: Boolean) {
        updateTimer()
        soundPool.setMuted(!value)
    }

    private val timerListener = rs.core.event.EventListener<Any?> {
        createVessel()?.placeVessel()
        updateTimer()
    }
}
