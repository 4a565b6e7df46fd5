package sound

import id.LandscapeContext
import rs.core.event.DeltaEvent
import scene.UpdateDelta
import timer.Scheduler
import wind.WindModel
import yo.lib.mp.gl.sound.CricketsSoundController
import yo.lib.mp.gl.sound.DogSoundController
import yo.lib.mp.gl.sound.MultiTweetSoundController
import yo.lib.mp.gl.sound.SoundContext
import yo.lib.mp.gl.sound.WindSoundController

/**
 * A landscape's ambient sound: the wind loop following the wind model, birds, crickets and a dog
 * barking now and then, each controller reading the landscape's weather, season and daytime
 * through one sound context. Heard only while the landscape plays.
 */
class SoundController(private val context: LandscapeContext, windModel: WindModel) {
    private val manager = SoundManager()
    private val sound = SoundContext(manager, context).also { it.soundPlayback = Scheduler() }
    private val wind = WindSoundController(sound, windModel)
    private val birds = MultiTweetSoundController(sound)
    private val crickets = CricketsSoundController(sound)
    private val dog = DogSoundController(sound)
    private var play = false
    private val contextListener: (Any?) -> Unit = { value ->
        val delta = (value as? DeltaEvent)?.delta as? UpdateDelta
        if (delta == null || delta.all || delta.weather || delta.season || delta.day) update()
    }

    fun start() {
        context.onChange.add(contextListener)
        wind.start()
        update()
        sound.setMuted(!play)
    }

    fun setPlay(value: Boolean) {
        play = value
        sound.setMuted(!value)
    }

    private fun update() {
        sound.updateFromLandscape()
        birds.update()
        crickets.update()
        dog.update()
    }

    fun dispose() {
        context.onChange.remove(contextListener)
        wind.dispose()
        sound.dispose()
        manager.dispose()
    }
}
