/*
 * Turns a pose change into a chain of transition animations. The code treats the CatPose order as
 * running from STAND through SIT and LIE to LIE_BACK, and steps through each pose in between. The
 * chain, plus a closing callback that sets the new pose, is inserted at the front of the script's
 * command queue. This command then finishes at once, so the inserted commands run next.
 */
package app.cat

import animal.CatPose
import app.command.Command
import app.command.CallbackCommand
import app.command.NamedAnimationCommand
import script.Script

class CatChangePoseAction(private val targetPose: CatPose) : Command() {
    override fun start() {
        var currentPose = cat.pose
        // Asking for the current pose finishes with nothing queued.
        if (currentPose === targetPose) {
            finish()
            return
        }
        val commands: MutableList<Command> = ArrayList()
        // Going up, STAND to LIE_BACK queues stand_to_sit, sit_to_rest and rest_to_back.
        // currentPose is set to LIE so the last check matches.
        if (currentPose.compareTo(targetPose) < 0) {
            if (currentPose == CatPose.STAND) {
                commands.add(NamedAnimationCommand("pose_change/stand_to_sit"))
            }
            if (currentPose.compareTo(CatPose.SIT) <= 0 && targetPose.compareTo(CatPose.LIE) >= 0) {
                commands.add(NamedAnimationCommand("pose_change/sit_to_rest"))
                currentPose = CatPose.LIE
            }
            if (currentPose == CatPose.LIE && targetPose == CatPose.LIE_BACK) {
                commands.add(NamedAnimationCommand("pose_change/rest_to_back"))
            }
        } else if (currentPose.compareTo(targetPose) > 0) {
            if (currentPose == CatPose.LIE_BACK && targetPose.compareTo(CatPose.LIE) <= 0) {
                commands.add(NamedAnimationCommand("pose_change/back_to_rest"))
                currentPose = CatPose.LIE
            }
            if (currentPose == CatPose.LIE && targetPose.compareTo(CatPose.SIT) <= 0) {
                commands.add(NamedAnimationCommand("pose_change/rest_to_sit"))
            }
            // currentPose is not updated after rest_to_sit, but LIE still compares at or above
            // SIT, so sit_to_stand is still added.
            if (currentPose.compareTo(CatPose.SIT) >= 0 && targetPose == CatPose.STAND) {
                commands.add(NamedAnimationCommand("pose_change/sit_to_stand"))
            }
        }
        // The pose is set only after all transition animations finish, so cat.pose keeps the old
        // value while they play.
        commands.add(CallbackCommand { 
            setPoseSafe(it)
        })
        // Inserting at index 0 runs the chain in list order, ahead of anything already queued.
        script.commandProcessor.insertCommands(0, commands)
        finish()
    }


    override val name: String
        get() = "CatChangePose"

    /**
     * The cast fails if the script's actor is not a Cat.
     */
    val cat: Cat
        get() = script.arenaActor as Cat

    /**
     * The script argument is ignored; only the target pose is applied.
     */
    private fun setPoseSafe(script: Script) {
        cat.pose = this.targetPose
    }

}
