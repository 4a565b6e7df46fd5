/*
 * Runs the dog's under-snow scene. It stands the dog up and plays a random start animation with
 * sounds, then a random end animation. Afterwards it clears the tracks and moves the actor forward
 * by that end animation's travel distance.
 */
package village.dog

import animal.CatPose
import app.arena.ArenaActor
import time.units.AnimationNames

class DogUnderSnowScript : DogBehavior("ScriptDogUnderSnow") {

	override fun onStart() {
		playPose(CatPose.STAND)
		addCommand(DogSoundAnimAction(startAnimNames.random()))
		val animName = endAnimNames.random()
		playNamedAnimation(animName)
		addCallback {
			arenaActor.clearTracks()
			// move the actor to where the end animation left the dog
			actor.worldX += actor.directionSign * getSpeedForEnd(animName) * arenaActor.projectorScale
		}
		startScript()
	}

	companion object {
		private val startAnimNames = AnimationNames.makeNames("scene/snow/start_", 4, 1)
		private val endAnimNames = AnimationNames.makeNames("scene/snow/end_", 5, 1)
		private val endAnimSpeeds = mapOf(
			endAnimNames[0] to 4796.5f,
			endAnimNames[4] to 5408.7f,
		)

		/**
		 * Entries 0 and 4 of endAnimNames have their own distances, and any other name falls back
		 * to 4185.9.
		 */
		fun getSpeedForEnd(animEnd: String): Float = endAnimSpeeds[animEnd]
			?: 4185.9f

		fun hasPassedEdge(actor: ArenaActor): Boolean {
			val rootX = actor.getViewportSideWorldX(actor.direction)
			val finalX = actor.worldX + actor.directionSign * 5408.7f * actor.projectorScale
			// True when the farthest possible end position still lies more than 50 units inside
			// the viewport side the actor faces. For example, with sign 1, rootX 1000, worldX 0
			// and scale 0.1, finalX is 540.87 and 1000 - 50 - 540.87 = 409.13 > 0.
			return actor.directionSign * (rootX - actor.directionSign * 50f - finalX) > 0f
		}
	}
}
