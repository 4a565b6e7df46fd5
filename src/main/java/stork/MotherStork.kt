package stork

import geometry.Point2
import actor.command.GoneCommand
import time.units.AnimationNames
import util.DirectionUtils
import kotlin.random.Random

class MotherStork(private val host: StorksPart) : StorkBase() {

    private val nest
        get() = host.nest


    private fun placeAtNest() {
        val actor = actor

        actor.setWorldPosition(nestPose.copy())
    }

    private fun placeAtNestOffset() {
        val actor = actor

        actor.setWorldPosition(nestPose.copy())
        // The exit offset is 80% of the right edge offset, with x mirrored by facing direction.
        actor.worldPositionXY += rightEdgeOffset * 0.8f * Point2(DirectionUtils.sign(stork.direction) * 1f, 1f)
    }


    override fun onIdle() {
        // The mother plays 0 to 7 random idle animations before she flies out.
        val idleCount = Random.nextInt(8)
        for (i in 0 until idleCount) {
            playAnimation(
                motherIdleAnims[Random.nextInt(motherIdleAnims.size)]
            )
        }
        playAnimation(
            "mother/before_fly_out"
        )
        addScript(NestAnim(nest, "fly_out"))
        addCallback { placeAtNestOffset() }
        val fly = FlyLoopAnim()
        fly.startX = arenaActor.getOffViewportWorldX(1)
        addScript(fly)
        addScript(GoneCommand())
    }

    override fun onInit() {
        val n = actor as StorkActor
        n.name = "mother"
        n.activate()
        n.direction = 1

        val actor = actor
        actor.setWorldPosition(nestPose.copy())
        actor.worldPositionXY += leftEdgeOffset * 0.8f * Point2(DirectionUtils.sign(n.direction) * 1f, 1f)
        val startX = arenaActor.getOffViewportWorldX(2)
        // This is the mirror of StorkArrival: it starts k whole flap cycles of 162.5 units to the
        // right, past the off-view edge.
        val k = 1 + ((startX - actor.worldX) / 162.5f).toInt()
        actor.worldX += k * 162.5f

        addScript(FlyLoopAnim(k))

        addCallback { placeAtNest() }
        addScript(NestAnim(nest, "fly_in"))
        playAnimation(
            "mother/after_fly_in"
        )
    }

    companion object {
        private val motherIdleAnims = AnimationNames.generate("mother/idle_", 4, 1)

        val nestPose = ChicksNest.COMPANION.basePose().copy().also {
            // Unlike StorkArrival's pose, x is fixed at -30 rather than kept from the base pose.
            it.coordinates[0] = -30f
            it.coordinates[1] -= 35f
            it.coordinates[2] += 1f

        }
    }
}
