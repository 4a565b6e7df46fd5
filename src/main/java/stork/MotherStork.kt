/*
 * Scripts the mother stork's visit: she flies in from off-screen to the nest, lands and plays
 * after_fly_in. onIdle then plays zero to seven random idles, takes off and flies off the far side
 * before removal. Landing and take-off use NestAnim, which plays a matching track on the nest. The
 * actor is snapped to nestPose, or to its offset edge, around those animations so the fly loop and
 * nest animations line up.
 */
package stork

import geometry.Vector3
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
        // Moves to where fly_out ends: the right edge offset scaled by 0.8 and mirrored by the
        // facing sign.
        actor.worldPositionXY += rightEdgeOffset * Point2(0.8f * DirectionUtils.sign(stork.direction), 0.8f)
    }


    override fun onIdle() {
        // Zero to seven idle animations before take-off.
        val idleCount = Random.nextInt(8)
        for (i in 0 until idleCount) {
            addPlay(
                motherIdleAnims[Random.nextInt(motherIdleAnims.size)]
            )
        }
        addPlay(
            "mother/before_fly_out"
        )
        add(NestAnim(nest, "fly_out"))
        addCallback { placeAtNestOffset() }
        val fly = FlyLoopAnim()
        fly.startX = arenaActor.getOffViewportWorldX(1)
        add(fly)
        add(GoneCommand())
    }

    override fun onInit() {
        val n = actor as StorkActor
        n.name = "mother"
        n.activate()
        n.direction = 1

        val actor = actor
        actor.setWorldPosition(nestPose.copy())
        actor.worldPositionXY += leftEdgeOffset * Point2(0.8f * DirectionUtils.sign(n.direction), 0.8f)
        val startX = arenaActor.getOffViewportWorldX(2)
        // Steps back by whole 162.5 strides until past startX; e.g. startX 1000, worldX 200 gives
        // 800/162.5 = 4.92 → 4, k = 5, worldX 1012.5; k goes into FlyLoopAnim.
        val k = 1 + ((startX - actor.worldX) / 162.5f).toInt()
        actor.worldX += k * 162.5f

        add(FlyLoopAnim(k))

        addCallback { placeAtNest() }
        add(NestAnim(nest, "fly_in"))
        addPlay(
            "mother/after_fly_in"
        )
    }

    companion object {
        /** Where the stork stands on the nest once it has flown in. */
        fun getArrivalPosition(): Vector3 = nestPose.copy()

        private val motherIdleAnims = AnimationNames.buildNames("mother/idle_", 4, 1)

        /**
         * The mother pose pins x to -30, lowers y by 35 and raises z by 1 relative to the nest
         * position.
         */
        val nestPose = ChicksNest.NEST_POSITION.copy().also {
            it.data[0] = -30f
            it.data[1] -= 35f
            it.data[2] += 1f

        }
    }
}
