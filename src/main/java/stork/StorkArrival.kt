/*
 * Brings a stork carrying a worm in from off-screen toward the nest. The fly-in ends at nestPose
 * shifted by the left edge offset. There it starts a StorkNestVisit, or leaves at once if the nest
 * has no script. If the visit is cancelled, the stork snaps to the right-edge pose, flies
 * off-screen and is removed.
 */
package stork

import geometry.Vector3
import actor.command.GoneCommand

class StorkArrival(private val host: StorksPart) : StorkBase() {

    private val nest
        get() = host.nest

    private fun placeAtNestPose() {
        val actor = actor
        actor.setWorldPosition(nestPose.copy())
        actor.worldPositionXY += rightEdgeOffset
    }

    private fun startVisit(n: StorkActor) {
        // A nest without a script cannot take part in the visit, so the stork is just removed.
        if (nest.script == null) {
            add(GoneCommand())
            return
        }
        interaction = StorkNestVisit(n, nest)
    }

    override fun onInteractionCancelled() {
        addCallback { placeAtNestPose() }
        val fly = FlyLoopAnim()
        fly.startX = arenaActor.getOffViewportWorldX(2)
        add(fly)
        add(GoneCommand())
    }

    override fun onInit() {
        val n = actor as StorkActor

        n.activate()

        n.direction = 2

        n.spine.setAttachment("mouth_slot", "worm")

        val actor = actor
        actor.setWorldPosition(nestPose.copy())
        actor.worldPositionXY += leftEdgeOffset
        val endX = arenaActor.getOffViewportWorldX(1)
        // Shifts left by whole 162.5 strides until past endX; e.g. worldX 300, endX -500 gives
        // 800/162.5 → 4, k = 5, worldX -512.5.
        val k = 1 + ((actor.worldX - endX) / 162.5f).toInt()

        actor.worldX -= k * 162.5f

        add(FlyLoopAnim(k))

        addCallback { startVisit(n) }
    }

    companion object {
        /** Where the stork stands on the nest once it has flown in. */
        fun getArrivalPosition(): Vector3 = nestPose.copy()

        val nestPose = ChicksNest.NEST_POSITION.copy().also {
            it.data[1] -= 35f
            it.data[2] += 1f

        }
    }
}
