package train

import app.landscape2.LandscapeView
import rs.core.event.EventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import sound.SoundEffect

/** The container a train or car shows (its actor's). */
val actor.LandscapeActor.container: DisplayObjectContainer
    get() = getContainer()

/**
 * The car that pulls a train: it blows its horn when the train whistles, its steam engine sounds
 * while it is in play, and its wheels ([frontWheel], [backWheel]) turn as it runs.
 */
abstract class Locomotive(train: Train, landscapeView: LandscapeView, container: DisplayObjectContainer) : TrainCar(train, landscapeView, container) {
    /** Distance from the car's start to its coupling, pixels. */
    var pivotOffset = 0f
    var frontWheel: DisplayObject? = null
    var backWheel: DisplayObject? = null
    /** Radians a wheel turns for each pixel run: one over its radius. */
    var wheelFactor = 0f
    private var steamSound: SoundEffect? = null

    abstract fun getHornSoundPath(): String
    abstract fun getHornVolume(): Float
    abstract fun getSteamSoundPath(): String
    abstract fun getSteamVolume(): Float

    private val whistleListener = EventListener<Any?> { steaming ->
        if (steaming == true) getTrain().playSound(getHornSoundPath(), getHornVolume())
    }

    /** Finds the wheels ("wheel1" in front, "wheel2" behind) in [parts]. */
    fun setupParts(parts: DisplayObjectContainer) {
        frontWheel = parts.getChildByNameOrNull("wheel1")
        backWheel = parts.getChildByNameOrNull("wheel2")
        val radius = (frontWheel?.let { rs.lib.mp.pixi.DisplayUtil.getWidthOf(it) } ?: 0f) / 2
        wheelFactor = if (radius > 0f) 1f / radius else 0f
    }

    override fun doStageAdded() {
        super.doStageAdded()
        getTrain().stateChanged.add(whistleListener)
        val sound = SoundEffect.create(context, getSteamSoundPath())
        sound.setLoop(true)
        sound.setVolume(getSteamVolume())
        sound.setPlay(isPlayState)
        steamSound = sound
    }

    override fun doStageRemoved() {
        getTrain().stateChanged.remove(whistleListener)
        steamSound?.dispose()
        steamSound = null
        super.doStageRemoved()
    }

    override fun doPlayStateChange(playState: Boolean) {
        steamSound?.setPlay(playState)
    }
}
