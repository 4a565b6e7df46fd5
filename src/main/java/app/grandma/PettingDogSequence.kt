/*
 * Scripts a dog lying down to be petted by grandpa or grandma on a bench. The person's side counts
 * down remainingPets, queuing one pet per turn. At zero it starts AI extraction and sets finished.
 * The dog's next turn then extracts too, instead of queuing another round of petting animations.
 */
package app.grandma

import app.arena.DuelScripts
import app.arena.ScriptArenaActor
import app.command.ClearTracksCommand
import app.command.DelayAction
import actor.command.ExtractAiCommand
import app.village.grandma.GrandmaBenchScript
import grandpa.GrandpaBench
import village.Human
import village.dog.DogBehavior

class PettingDogSequence(a: ScriptArenaActor, b: ScriptArenaActor, private val human: Human) : DuelScripts(a, b, DuelScripts.StartMode.BOTH) {
	/**
	 * Starting at 1 gives exactly one pet_dog action before the person's next turn extracts.
	 */
	private var remainingPets = 1
	private var finished = false

	override fun thinkingA(actor: ScriptArenaActor) {
		require(actor is DogBehavior)

		if (finished) {
			actor.commandProcessor.startCommand(ExtractAiCommand())
			return
		}

		actor.add(ClearTracksCommand())

		val dog = actor as DogBehavior
		actor.add(dog.HeadAllowAction(true))
		// Compared by identity, and any human other than GRANDPA gets the grandma animation.
		actor.add(dog.AnimationAction(if (human === Human.GRANDPA) "lie/petting_grandpa" else "lie/petting_grandma"))
		actor.add(dog.AnimationAction("idle/lie_default"))
		actor.add(DelayAction(1000))
	}

	override fun thinkingB(actor: ScriptArenaActor) {
		if (remainingPets == 0) {
			actor.commandProcessor.startCommand(ExtractAiCommand())
			finished = true
			return
		}

		--remainingPets

		actor.add(ClearTracksCommand())

		// For a human that is neither GRANDPA nor GRANDMA, only the track clear is queued on this
		// turn.
		if (human === Human.GRANDPA) {
			check(actor is GrandpaBench)
			actor.add(
				actor.ActionEntry("bench/pet_dog"))
		} else if (human === Human.GRANDMA) {
			check(actor is GrandmaBenchScript)
			actor.add(
				actor.BenchAction("bench/pet_dog"))
		}
	}
}
