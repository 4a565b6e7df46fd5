package app.bird

import app.arena.ScriptArenaActor
import app.ids.RandomHolder
import util.Bounds
import util.DirectionUtils
import util.Interpolator
import geometry.Vector3
import kotlin.math.sin

class BirdFlySession :
    ScriptArenaActor("bird_fly_session") {
    private var startY = Float.NaN

    override fun onAttach() {
        this.getActorContainer().addChild(this.bird)
    }

    override fun onDispose() {
        // The bird may already be disposed elsewhere, so it is disposed only once.
        if (!this.bird.isDisposed) {
            this.bird.dispose()
        }
    }

    override fun onIdle() {
        val animation = BirdFlyAnimation(this.bird)
        // Flight heads along the actor's direction with a random tilt of ±2 degrees, normalised to
        // unit length.
        animation.setDirection(Vector3(DirectionUtils.toSign(this.getActor().direction), sin(Interpolator.toRadians(RandomHolder.randomFloat(-2f, 2f)).toDouble()).toFloat(), 0.0f).normalize())
        this.addCommand(animation)
        this.startScript()
    }

    val bird: Bird
        get() = this.getActor() as Bird

    companion object {
        val startPosition: Bounds = Bounds(-100f, -1000f)
        val endPosition: Bounds = Bounds(500f, 1300f)
    }
}
