/*
 * Keeps the landscape's cricket sounds in step with landscape changes. init registers a change
 * listener and applies the state once. The listener re-applies it on full, weather or day changes.
 * dispose removes the listener and disposes the sound context, and setPlaying only forwards the
 * play flag.
 */
package app.landscape

import id.LandscapeContext
import scene.UpdateDelta
import rs.core.event.Event
import rs.core.event.EventListener
import yo.lib.mp.gl.sound.CricketsSoundController
import yo.lib.mp.gl.sound.SoundContext

class SoundController(
    private val landscapeContext: LandscapeContext
) {
    private val soundManager: SoundContext
    private val soundEngine: CricketsSoundController
    private val listener: EventListener<Any?>

    init {
        soundManager = SoundContext(landscapeContext.engine, landscapeContext)
        soundEngine = CricketsSoundController(soundManager)
        listener = object : EventListener<Any?> {
            override fun onEvent(value: Any?) {
                // Each change event must carry an UpdateDelta; any other payload throws
                // ClassCastException.
                val e = value as Event
                val delta = e.value as UpdateDelta
                // A full or weather change re-applies at once. Otherwise only a moment change with
                // day set does, and every other change is ignored.
                if (delta.all || delta.weather) {
                    applyState()
                    return
                }
                val moment = delta.momentDelta
                if (moment != null && moment.day) {
                    applyState()
                }
            }
        }

    }

    private fun applyState() {
        // The sound context updates from the landscape before the crickets controller updates.
        soundManager.updateFromLandscape()
        soundEngine.update()
    }

    fun dispose() {
        // The listener is removed first, so no change event reaches a disposed sound context.
        landscapeContext.onChange.remove(listener)
        soundManager.dispose()
    }

    fun setPlaying(value: Boolean) {
        soundManager.setPlay(value)
    }

    fun init() {
        landscapeContext.onChange.add(listener)
        applyState()
    }


}
