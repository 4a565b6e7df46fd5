/*
 * Script actor that drives one bird's flight. Attaching adds the bird to the actor container,
 * going idle queues a BirdFlyAnimation and starts the script, and disposal also disposes the bird
 * if it is still alive.
 */
package app.bird

import app.arena.ScriptArenaActor
import random.RandomUtil
import util.Bounds
import util.DirectionUtils
import util.Interpolator
import geometry.Vector3
import kotlin.math.sin

class BirdFlySession :
    ScriptArenaActor("bird_fly_session") {
    private var startY = Float.NaN

    override fun onAttach() {
        this.actorContainer.addChild(this.bird)
    }

    override fun onDispose() {
        if (!this.bird.isDisposed) {
            this.bird.dispose()
        }
    }

    override fun onIdle() {
        val animation = BirdFlyAnimation(this.bird)
        // The X component is the sign of the facing, Y is the sine of a random angle between -2
        // and 2, and Z is zero; normalizing gives a nearly level heading.
        animation.setDirection(Vector3(DirectionUtils.sign(this.actor.direction), sin(Interpolator.toRadians(RandomUtil.nextFloat(-2f, 2f)).toDouble()).toFloat(), 0.0f).normalize())
        this.add(animation)
        this.startScript()
    }

    /**
     * The cast throws if the session runs on an actor that is not a Bird.
     */
    val bird: Bird
        get() = this.actor as Bird

    companion object {
        val startPosition: Bounds = Bounds(-100f, -1000f)
        val endPosition: Bounds = Bounds(500f, 1300f)
    }
}
