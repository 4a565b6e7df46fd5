/*
 * Moves the pig from its current pose to targetPose by queuing transition animations along the
 * chain VERTICAL_FRONT, VERTICAL, STAND, SIT, whose order the comparisons assume. The animations
 * and a final pose-setting callback are inserted at the front of the script's command queue, and
 * the task finishes at once.
 */
package app.raltenia

import animal.CatPose
import app.command.CallbackCommand
import app.command.Command
import app.command.NamedAnimationCommand

class PigChangePoseTask(private val targetPose: CatPose) : Command() {

    /**
     * Throws ClassCastException if the script's actor is not a PigActor.
     */
    fun getPig(): PigActor {
        return script.arenaActor as PigActor
    }

    override fun start() {
        var pose = getPig().pose
        if (pose === targetPose) {
            finish()
            return
        }
        // Transition animations are queued step by step until the target pose is reached
        val list = ArrayList<Command>()
        // The local pose follows each step; going from VERTICAL_FRONT to SIT queues
        // biped_front_to_profile, biped_to_stand and stand_to_sit.
        if (pose < targetPose) {
            if (pose === CatPose.VERTICAL_FRONT) {
                if (targetPose >= CatPose.VERTICAL) {
                    list.add(NamedAnimationCommand("pose_change/biped_front_to_profile"))
                    pose = CatPose.VERTICAL
                }
            }
            if (pose === CatPose.VERTICAL) {
                if (targetPose >= CatPose.STAND) {
                    list.add(NamedAnimationCommand("pose_change/biped_to_stand"))
                    pose = CatPose.STAND
                }
            }
            if (pose === CatPose.STAND && targetPose === CatPose.SIT) {
                list.add(NamedAnimationCommand("pose_change/stand_to_sit"))
            }
        } else if (pose > targetPose) {
            if (pose === CatPose.SIT) {
                list.add(NamedAnimationCommand("pose_change/sit_to_stand"))
                pose = CatPose.STAND
            }
            if (pose === CatPose.STAND) {
                if (targetPose <= CatPose.VERTICAL) {
                    list.add(NamedAnimationCommand("pose_change/stand_to_biped"))
                    pose = CatPose.VERTICAL
                }
            }
            if (pose === CatPose.VERTICAL) {
                if (targetPose <= CatPose.VERTICAL_FRONT) {
                    list.add(NamedAnimationCommand("pose_change/biped_profile_to_front"))
                }
            }
        }
        // The pose is only set once the queued animations have run, because this callback is last
        // in the list.
        list.add(CallbackCommand { getPig().pose = targetPose })
        script.commandProcessor.insertCommands(0, list)
        finish()
    }

    override val name: String
        get() = "PigChangePose"
}
