/*
 * Stages a road scene in which a scripted grandpa and a dog each get their own command queue.
 * Grandpa stays, may whistle, runs his shared command block, then clears tracks and stays again.
 * The dog stands, walks to a road target and runs its own block. Each side's queue ends with a
 * callback that releases its arena actor and extracts the AI, so that happens only after
 * everything queued before it.
 */
package app.grandma

import animal.AnimalScript
import animal.CatPose
import animal.GoTargetScript
import actor.command.StayCommand
import actor.command.WalkScript
import app.arena.ScriptArenaActor
import app.command.ClearTracksCommand
import grandpa.Grandpa
import grandpa.GrandpaScene2
import village.dog.DogActor

class DogEatsSausageScene(grandpa: Grandpa, dog: DogActor) : RoadScriptBase("dog_eats_sausage", grandpa, dog) {
	init {
		setDistance(120f)
	}

	override fun onBeforeStart() {
		dogActor().spine.setAttachment("mouth", "")
		dogActor().setMouthVisible(true)
	}


	override fun onInit() = applyTarget(defaultTarget())


	override fun onThinkingA(actor: ScriptArenaActor) {
		// require throws IllegalArgumentException for any other actor, and smart-casts the actor
		// so that mask and addPlay can be used below.
		require(actor is GrandpaScene2)

		actor.addCommand(StayCommand(false))

		// whistle for the dog unless the lowest flag bit is set
		if ((actor.mask and 1u) == 0u) {
			actor.addPlay("dog/whistle")
		}

		queueGrandpaCommands(actor)

		actor.addCommand(ClearTracksCommand())
		actor.addCommand(StayCommand(false))

		// Queued last, so release and AI extraction wait for all of grandpa's earlier commands.
		actor.addCallback {
			actor.arenaActor.release()
			actor.extractAI()
		}
	}


	override fun onThinkingB(actor: ScriptArenaActor) {
		// Non-animal actors are rejected with the actor named in the message, instead of being
		// left half-scripted.
		if (actor is AnimalScript) {
			actor.playPose(CatPose.STAND)
		} else
			throw IllegalArgumentException("not ScriptDog, s=$actor")

		actor.addCommand(WalkScript("walk"))
		actor.addMoveCommand(GoTargetScript(RoadTarget()))
		queueDogCommands(actor)
		actor.addCommand(ClearTracksCommand())

		actor.addCallback {
			actor.arenaActor.release()
			actor.extractAI()
		}
	}
}
