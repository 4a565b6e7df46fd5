/*
 * Places the human at the door and plays its home-out clip on track 0. The door is taken from nav
 * node 2's x, with world Z fixed at 1090 and pseudo Z at 1219. Event type 5 drives the door:
 * "door_open" also makes the human visible, and "door_close" closes it. Types 3 and 4 reset the
 * door idle if needed and finish. finish only clears the pseudo Z to NaN, so the human stays in
 * the scene.
 */
package app.village.human

import app.command.Command
import navigation.NavMesh
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineTrackEntry
import village.VillageArena
import village.VillageDoor

class NewHomeOutCommand : Command() {
    private val animName = "newHomeOut"
    val human: VillageHuman get() = (owner.humanModel as VillageHuman)
    val humanState: VillageArena get() = human.arena3
    val humanHelper: VillageDoor get() = humanState.sceneNodes
    val humanPath: NavMesh get() = human.getArena().navMesh

    override val labelP: String
        get() = animName

    override fun start() {
        // Only the x of node 2 is used; the node's second coordinate is ignored in favour of the
        // fixed Z below.
        val doorWorldPosition = humanPath.getNode(2).position
        human.setDirection(2)
        val pointXZ = doorWorldPosition.toArray()
        human.setWorldX(pointXZ[0])
        human.setWorldZ(1090f)
        // Same pseudo Z that the home-in command sets on "door_open"; finish resets it to NaN.
        human.setPseudoZ(1219f)
        human.setVisible(true)
        // A missing targetWalk throws IllegalStateException after the human is already placed and
        // shown.
        val w = human.targetWalk ?: error("Required value was null.")
        val sheName = w.getHomeOut()
        val trackEntry = human.playAnimation(0, sheName, false)
        trackEntry.listener =
            { _: SpineAnimationState, type: Int, _: SpineTrackEntry, eventName: String ->
                if (type == 3 || type == 4) {
                    if (!humanHelper.isIdleFinished()) humanHelper.resetIdle()
                    finish()
                } else if (type == 5) {
                    if (eventName == "door_open") {
                        human.setVisible(true)
                        humanHelper.playOpenAnimation()
                    } else if (eventName == "door_close") {
                        humanHelper.playCloseAnimation()
                    }
                }
            }
    }

    override fun finish() {
        human.setPseudoZ(Float.NaN)
        super.finish()
    }

    companion object
}
