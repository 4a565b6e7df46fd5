/*
 * Runs one flock. On attach it shows the loaded bird in the actor container with a weighted random
 * skin, measured bounds and a random scale2. Each idle turn queues and starts a FlyLoopScript, and
 * on exit the bird is disposed once.
 */
package village.bird.migratory

import app.arena.ScriptArenaActor
import app.ids.Random
import geometry.Vector3
import util.Bounds
import util.DirectionUtils
import util.Interpolator

class MigratoryBirdsController : ScriptArenaActor(SCRIPT_NAME) {
    val bird: MigratoryBirds
        get() = actor as MigratoryBirds
    private var scale2 = defaultScale.min

    override fun onAttach() {
        bird.name = SCRIPT_NAME
        bird.activate()
        actorContainer.addChild(bird)
        check(bird.isLoaded)
        bird.skin = MigratoryBirds.weights.pick()
        bird.bounds.copyFrom(bird.measureBounds())
        scale2 = Random.range(defaultScale.min, defaultScale.max)
    }

    override fun onIdle() {
        val script = FlyLoopScript(scale2)
        script.setTrackIndex(0)
        // x follows the sign of the facing, y is the sine of an interpolated random value in
        // -2..2, and z is zero; the vector is then normalized.
        script.setDirection(Vector3(DirectionUtils.sign(actor.direction), Math.sin(Interpolator.interpolate(Random.range(-2f, 2f)).toDouble()).toFloat(), 0f).normalize())
        add(script)
        startScript()
    }

    override fun onExit() {
        if (bird.isDisposed) return
        bird.dispose()
    }

    private var pendingX = Float.NaN

    companion object {
        private const val SCRIPT_NAME = "migratory_birds"

        private val defaultScale = Bounds(0.25f)

        val leftSpawnRange = Bounds(-500f, -2500f)
        val rightSpawnRange = Bounds(4000f, 8000f)
    }
}
