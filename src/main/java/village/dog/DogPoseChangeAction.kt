/*
 * Queues the chain of transition animations that carries the dog from its current pose to a target
 * pose, then records the new pose. start() walks a local pose variable one step at a time using
 * CatPose ordering, with one branch for rising poses and one for falling ones, and adds an
 * animation command for each step. The list ends with a callback that writes the target into
 * dog.pose. The whole list is inserted at position 0 of the script's command processor, and the
 * action finishes at once so those commands take over.
 */
package village.dog

import animal.CatPose
import app.command.CallbackCommand
import app.command.Command
import app.command.NamedAnimationCommand
import app.command.PlayAnimationCommand

class DogPoseChangeAction(private val targetPose: CatPose) : Command() {

	override fun start() {
		val currentPose = dog.pose
		// When the pose is already reached, nothing is queued, not even the pose callback.
		if (currentPose == targetPose) {
			finish()
			return
		}

		// build the chain of transition animations from the current pose to the target one
		val commands = ArrayList<Command>()
		var pose = currentPose

		if (pose < targetPose) {
			if (pose == CatPose.STAND) {
				pose = CatPose.LIE_ON_PAWS
				if (targetPose == pose) {
					commands.add(PlayAnimationCommand("pose_change/stand_to_on_paws"))
				} else if (targetPose == CatPose.LIE.also { pose = it }) {
					commands.add(PlayAnimationCommand("pose_change/stand_to_lie"))
				} else {
					commands.add(PlayAnimationCommand("pose_change/stand_to_sit"))
					pose = CatPose.SIT
				}
			}
			if (pose <= CatPose.SIT) {
				if (targetPose == CatPose.LIE_ON_PAWS) {
					commands.add(PlayAnimationCommand("pose_change/sit_to_on_paws"))
					pose = CatPose.LIE_ON_PAWS
				} else if (targetPose == CatPose.LIE_SIDE) {
					commands.add(PlayAnimationCommand("pose_change/sit_to_rest"))
					pose = CatPose.LIE_SIDE
				} else if (targetPose >= CatPose.LIE) {
					commands.add(PlayAnimationCommand("pose_change/sit_to_lie"))
					pose = CatPose.LIE
				}
			}
			if (pose == CatPose.LIE) {
				if (targetPose >= CatPose.LIE_SIDE) {
					commands.add(NamedAnimationCommand("pose_change/lie_to_rest"))
					pose = CatPose.LIE_SIDE
				} else if (targetPose == CatPose.LIE_ON_PAWS) {
					commands.add(NamedAnimationCommand("pose_change/lie_to_on_paws"))
					pose = CatPose.LIE_ON_PAWS
				}
			}
			if (pose == CatPose.LIE_SIDE && targetPose == CatPose.LIE_BACK) {
				commands.add(NamedAnimationCommand("pose_change/rest_to_back"))
			}
		} else if (pose > targetPose) {
			if (pose == CatPose.LIE_ON_PAWS) {
				if (targetPose == CatPose.LIE) {
					commands.add(NamedAnimationCommand("pose_change/on_paws_to_lie"))
					pose = CatPose.LIE
				}
			} else if (pose == CatPose.LIE_SIDE) {
				if (targetPose <= CatPose.LIE) {
					commands.add(NamedAnimationCommand("pose_change/rest_to_lie"))
					pose = CatPose.LIE
				}
			} else if (pose == CatPose.LIE_BACK && targetPose <= CatPose.LIE_SIDE) {
				commands.add(NamedAnimationCommand("pose_change/back_to_rest"))
				pose = CatPose.LIE_SIDE
			}
			if (targetPose <= CatPose.SIT) {
				if (pose == CatPose.LIE_ON_PAWS) {
					commands.add(PlayAnimationCommand("pose_change/on_paws_to_sit"))
				} else if (pose == CatPose.LIE_SIDE) {
					commands.add(PlayAnimationCommand("pose_change/rest_to_sit"))
				} else if (pose == CatPose.LIE) {
					commands.add(PlayAnimationCommand("pose_change/lie_to_sit"))
				}
				pose = CatPose.SIT
			}
			if (targetPose == CatPose.STAND) {
				if (pose == CatPose.LIE_ON_PAWS) {
					commands.add(PlayAnimationCommand("pose_change/on_paws_to_stand"))
				} else if (pose == CatPose.LIE) {
					commands.add(PlayAnimationCommand("pose_change/lie_to_stand"))
				} else {
					commands.add(PlayAnimationCommand("pose_change/sit_to_stand"))
				}
			}
		}

		// Placed after the animations in the list, so dog.pose is updated only when the queue
		// reaches this callback.
		commands.add(CallbackCommand { dog.pose = targetPose })
		script.commandProcessor.insertCommands(0, commands)
		finish()
	}

	override val name: String get() = "DogChangePose"

	/**
	 * The cast throws if the script's arena actor is not a DogActor.
	 */
	val dog: DogActor
		get() = script.arenaActor as DogActor
}
