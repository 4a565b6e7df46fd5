/*
 * Runs the dog's gift-opening scene. The gift is removed from the scene and disposed, an opening
 * animation plays with sounds on "snd" events, and the meat controller loads asynchronously. After
 * that load, a callback attaches the meat to the mouth slot, starts the meat track and queues
 * walking, running and a 15-second delay. cleanup removes the mouth attachment and the meat's
 * parent link, and empties track 1.
 */
package village.dog

import actor.command.ChangeGaitCommand
import actor.command.CommandGo
import app.command.ActorTaskWrapper
import app.command.NamedAnimationCommand
import app.village.moroz.Gift

class DogUnwrapGiftScript(private val gift: Gift) : DogBehavior("dog_unwrap_gift") {
	init {
		needsInit = false
	}

	/**
	 * Each call hides the actor as a side effect, and the method always reports blocking.
	 */
	override fun isBlocking(): Boolean {
		actor.visible = false
		return true
	}

	private fun playSound(eventName: String) {
		if (eventName == "snd") {
			stateMachine.playSoundOn(DogActor.getUnwrapSounds().random())
		}
	}

	override fun cleanup() {
		dog.spine.removeSkeletonFromSlot("mouth")
		dog.tailController.removeFromParent()
		dog.setEmptyAnimation2(1)
	}

	override fun onStart() {
		villageArena.sceneLayer.removeChild(gift)
		gift.dispose()
		val openMeat = NamedAnimationCommand("gift/open_meat")
		openMeat.onEvent = { playSound(it) }
		addCommand(openMeat)
		showGift()
	}

	private fun showGift() {
		addCommand(ActorTaskWrapper(dog.tailController.loadAsync()))
		addCallback { openGift() }
	}

	// attach the loaded meat to the dog's mouth and run off with it
	private fun openGift() {
		val meat = dog.tailController
		meat.spine.setPlaying(true)
		meat.setVisible(false)
		meat.playAnimation("run", true)
		// The !! throws if the arena has no container yet.
		villageArena.container!!.addChild(meat)
		dog.spine.attachActorToSlot(
			"mouth", "mouth", 0f, dog.tailController.scale / dog.scale, -45f,
			0f, 0f, 0f, 0f, 0f, true, dog.tailController,
		)
		dog.playTrack(1, "meat_track")
		addStep(CommandGo.create(2))
		addCommand(ChangeGaitCommand("run"))
		val c = CommandGo()
		c.instantMove = true
		addStep(c)
		addDelay(15000L)
		startScript()
	}

	companion object

	class UnwrapGiftAction(private val dog: DogActor, gift: Gift) : Gift.GiftDropSequence(gift) {
		init {
			if (gift.index2 == 1) {
				// When index2 is 1, x shifts by 786 scaled units against the gift's direction. For
				// example, sign -1 and scale 0.5 add 393 to x.
				x = x + gift.directionSign * -786f * dog.projectorScale
			}
			setScriptResolver { DogUnwrapGiftScript(gift) }
		}
	}
}
