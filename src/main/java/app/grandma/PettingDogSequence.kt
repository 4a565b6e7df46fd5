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
	 * One pet per scene: the first grandma/grandpa turn pets, the next one extracts and marks the
	 * scene finished.
	 */
	private var remainingPets = 1
	private var finished = false

	override fun onThinkingA(actor: ScriptArenaActor) {
		require(actor is DogBehavior)

		// Once the petter has stopped, the dog leaves on its next turn instead of lying down
		// again.
		if (finished) {
			actor.commandProcessor.push(ExtractAiCommand())
			return
		}

		actor.addCommand(ClearTracksCommand())

		val dog = actor as DogBehavior
		actor.addCommand(dog.LieDownAction(true))
		actor.addCommand(dog.PlayAnim(if (human === Human.GRANDPA) "lie/petting_grandpa" else "lie/petting_grandma"))
		actor.addCommand(dog.PlayAnim("idle/lie_default"))
		actor.addCommand(DelayAction(1000))
	}

	override fun onThinkingB(actor: ScriptArenaActor) {
		if (remainingPets == 0) {
			actor.commandProcessor.push(ExtractAiCommand())
			finished = true
			return
		}

		--remainingPets

		actor.addCommand(ClearTracksCommand())

		// A human other than GRANDPA or GRANDMA only clears tracks and queues no pet animation.
		if (human === Human.GRANDPA) {
			check(actor is GrandpaBench)
			actor.addCommand(
				actor.PlayAnim("bench/pet_dog"))
		} else if (human === Human.GRANDMA) {
			check(actor is GrandmaBenchScript)
			actor.addCommand(
				actor.PlayAnim("bench/pet_dog"))
		}
	}
}
