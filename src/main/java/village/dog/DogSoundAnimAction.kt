/*
 * Plays an animation and, on each "snd" event, plays a random dog sound from the winter set when
 * the season setting is "winter" and from the default set otherwise.
 */
package village.dog

import app.command.PlayAnimationCommand
import app.ids.Random

class DogSoundAnimAction(animName: String) : PlayAnimationCommand(animName) {
	init {
		onEvent = { playSoundFor(it) }
	}

	private fun playSoundFor(name: String) {
		if (name == "snd") {
			val isWinter = script.worldModel.context.settings.season == "winter"
			script.stateMachine.playSoundOn(
				Random.pick(
					if (isWinter) DogActor.getWinterSounds() else DogActor.getDefaultSounds()
				),
			)
		}
	}
}
