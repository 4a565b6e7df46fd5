/*
 * Drives a sled ride that may only start when the context is winter. doStart picks a ride style
 * and speed, then queues a callback that applies the speed and advances the animation. That
 * callback also moves the sled back along its direction so the ride starts further back. After
 * that, doTick moves grandpa each tick by slideSpeed and keeps grandpaPos beside him. The cheering
 * style later queues a fall and a push, and the sled then slows to a stop. The scene finishes once
 * grandpa is behind the viewport, and doFinish restores his normal bounds and state.
 */
package grandpa

import app.command.NamedAnimationCommand
import app.walk.LevelLookup.AreaType
import kotlin.random.Random
import util.Bounds
import debug.DebugFlags
import util.DirectionUtils

class SledRideScript(
    private val levelId: AreaType,
    private val startDirection: Int,
) : ActorSceneBase("ScriptGrandpaGrandmaSledRide") {
    private var cheering = false
    private var falling = false
    private var pushing = false
    private var slideSpeed = 0f
    private var targetSpeed = 0f
    private var currentAnim = "sled_ride/cheer"
    private var animSpeed = 1f
    /**
     * Amount slideSpeed loses per unit of t after a fall; starting from pushSpeed 0.35, it reaches
     * zero after 1750 units.
     */
    private val decel = 0.00020000001f

    override fun canStart(): Boolean {
        return contextName == "winter"
    }

    override fun onIdle() {
        if (pushing) {
            // While pushing, idle always replays the push animation whatever currentAnim holds.
            return playAnimation("sled_ride/push")
        }
        addPlay(currentAnim)
    }

    override fun doFinish() {
        // Restores the measured bounds in place of the sled bounds set by doStart.
        grandpa.bounds.set(grandpa.measureBounds())
        grandpa.resetState()
    }

    override fun playAnimation(animation: String) {
        grandpaPos.startAnimation(animation)
        val command = NamedAnimationCommand(animation)
        // animSpeed becomes the mix duration: 1 by default, or 1 to 1.8 for a pushing ride.
        command.setMixDuration(animSpeed)
        addCommand(command)
    }

    fun scheduleFall() {
        // Nested callbacks order the steps: the fall plays first, then he moves 70 scaled units
        // forward and starts pushing at pushSpeed. falling stays true, so doTick slows him down.
        addCallback { script ->
            falling = true
            playAnimation("sled_ride/fall")
            addCallback {
                grandpa.worldX += grandpa.directionSign * grandpa.getWorldScale() * 70f
                pushing = true
                slideSpeed = pushSpeed
                playAnimation("sled_ride/push")
            }
        }
    }

    private fun onRideEnd() {
    }

    override fun onPlayChanged(b: Boolean) {
        if (isRunning()) {
            onRideEnd()
        }
    }

    override fun doStart() {
        resetActor()
        grandpa.setBaseAnimation("sled_ride/push")
        grandpa.bounds.set(grandpa.sledBounds())
        grandpa.levelId = levelId
        // A startDirection of 0 means a random direction.
        grandpa.direction = startDirection.takeIf { it != 0 } ?: DirectionUtils.random()
        grandpa.faceDefaultDirectionX()
        // Cheering has a 20% chance, pushing 24% (0.8 × 0.3), and plain cheer or regular 28% each.
        cheering = Random.nextFloat() < 0.2f
        if (cheering) {
            currentAnim = "sled_ride/cheer"
            targetSpeed = speedRange.pickValue()
        } else {
            pushing = Random.nextFloat() < 0.3f
            if (pushing) {
                currentAnim = "sled_ride/push"
                animSpeed = Bounds(1f, 1.8f).randomValue()
                // For example, animSpeed 1.5 gives targetSpeed 0.35 × 1.5 = 0.525.
                targetSpeed = pushSpeed * animSpeed
            } else {
                currentAnim = if (Random.nextFloat() < 0.5f) {
                    "sled_ride/cheer"
                } else {
                    "sled_ride/regular"
                }
                targetSpeed = speedRange.randomValue()
            }
        }
        addCallback {
            grandpaPos.direction = grandpa.direction
            slideSpeed = targetSpeed
            if (cheering) {
                val duration = grandpa.getSpineObject()
                    .state.getAnimationDuration("sled_ride/cheer")
                // f is speed × animation duration × 1000; speed 1.0 with a duration of 2 gives
                // 2000, used both as skipped time and as backward distance.
                val f = targetSpeed * duration * 1000L
                grandpa.skipTime(f)
                // Adds a random extra backward shift between 0 and 200 + f.
                grandpa.worldX -= Random.nextFloat() * (200 + f) * grandpa.directionSign
                // Unless flag 1 is set, he shifts back by another f and the cheer animation is
                // queued twice.
                if (!hasFlag(1)) {
                    grandpa.worldX -= f * grandpa.directionSign
                    playAnimation("sled_ride/cheer")
                }
                playAnimation("sled_ride/cheer")
                scheduleFall()
            } else {
                val duration = grandpa.getSpineObject()
                    .state.getAnimationDuration(currentAnim)
                val f = targetSpeed * duration * 1000L
                grandpa.skipTime(f)
                if (!hasFlag(1)) {
                    grandpa.worldX -= f * grandpa.directionSign
                }
                playAnimation(currentAnim)
            }
            onRideEnd()
        }
    }

    override fun doTick(t: Long) {
        super.doTick(t)
        // After the fall the sled slows down until it stops
        if (falling) {
            // Speed falls linearly and is clamped at zero, which also ends the falling phase.
            slideSpeed -= decel * t
            if (slideSpeed < 0) {
                slideSpeed = 0f
                falling = false
            }
        }
        // For example, speed 1.0 with t = 16 and a speed factor of 1 moves him 16 units along
        // directionSign.
        grandpa.worldX += grandpa.directionSign * slideSpeed * t * DebugFlags.speedFactor()
        if (grandpa.isBehindViewport()) {
            // Returns before updating grandpaPos, so its last position is the one from the
            // previous tick.
            return finish()
        }
        grandpaPos.worldX = grandpa.worldX
        // grandpaPos stays one unit further along z than grandpa.
        grandpaPos.worldZ = grandpa.worldZ + 1f
    }

    companion object {
        /**
         * Base push speed; speedRange spans 0.5 to 1.5 for the cheering and regular rides.
         */
        private var pushSpeed = 0.35f
        private val speedRange = Bounds(0.5f, 1.5f)
    }

    /** A ride on the level [level]. */
    constructor(level: map.VillageLevel.Id, startDirection: Int) : this(level.area, startDirection)
}
