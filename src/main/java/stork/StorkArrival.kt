package stork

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
        // If the nest has no script to animate, the visit cannot run, and the stork just leaves.
        if (nest.script == null) {
            addScript(GoneCommand())
            return
        }
        setInteraction(StorkNestVisit(n, nest))
    }

    override fun onInteractionCancelled() {
        addCallback { placeAtNestPose() }
        val fly = FlyLoopAnim()
        fly.startX = arenaActor.getOffViewportWorldX(2)
        addScript(fly)
        addScript(GoneCommand())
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
        // k is how many 162.5-unit flap cycles fit between the start point and the off-view edge,
        // plus one. For example, a gap of 400 gives k = 3, and the stork moves back by 487.5. The
        // same k is passed to FlyLoopAnim.
        val k = 1 + ((actor.worldX - endX) / 162.5f).toInt()

        actor.worldX -= k * 162.5f

        addScript(FlyLoopAnim(k))

        addCallback { startVisit(n) }
    }

    companion object {
        val nestPose = ChicksNest.COMPANION.basePose().copy().also {
            // The stork sits 35 units below the nest base and one unit further along z.
            it.coordinates[1] -= 35f
            it.coordinates[2] += 1f

        }
    }
}
