/*
 * Runs a pair ice-skating routine in which grandpa and grandma take turns through one shared
 * counter. On each turn a side plays the start animation when halfCounter is 0. It plays the end
 * once halfCounter reaches targetSteps, and otherwise the animation picked in onCounterStep. The
 * end animation is followed by release and AI extraction. All animations go through one lazily
 * built SkateSoundHelper that onInit prepares. The two inner ArenaTarget classes build
 * per-character scripts that either join the activity or walk to an exit.
 */
package app.grandma

import script.Script
import kotlin.random.Random
import app.arena.ArenaTarget
import app.arena.ScriptArenaActor
import app.command.ClearTracksCommand
import app.raltenia.PigJudgeScript
import app.village.grandma.GrandmaActor
import app.village.grandma.GrandmaScript
import app.village.human.GoTargetHumanCommand
import app.village.human.SkateSoundHelper
import actor.command.ExitCommand
import grandpa.Grandpa
import grandpa.GrandpaScene2
import rs.core.MpLogger
import time.units.AnimationNames
import village.VillageTarget

class PairIceSkatingScene(private val grandpa: Grandpa, private val grandma: GrandmaActor) : VillageActorBase(grandpa, grandma) {
	fun getGrandpaActor() = grandpa

	val sceneName = "pair_ice_skating"

	override fun onCounterStep() {
		// Two independent draws: high five on the first 10%, otherwise fatality on a second 10%,
		// which is 9% overall. The remaining 81% takes a random numbered skating animation.
		animNameElement =
			if (Random.nextFloat() < 0.1f) "skates_pair/high_five"
			else if (Random.nextFloat() < 0.1f) "skates_pair/fatality"
			else skatingAnimNames.random()

		// When MpLogger.rd is true, the high five replaces whatever was drawn.
		if (MpLogger.rd) animNameElement = "skates_pair/high_five"
	}


	private val maxSteps = 18
	/**
	 * The upper bound is exclusive, so a scene skates for 10 to 19 half-steps. The value is fixed
	 * for the life of this instance.
	 */
	private val targetSteps = Random.nextInt(10, 20)
	/**
	 * Must be set by onCounterStep before a middle-step turn reads it, or the read throws
	 * UninitializedPropertyAccessException.
	 */
	lateinit var animNameElement: String

	override fun onThinkingA(actor: ScriptArenaActor) {
		require(actor is GrandpaScene2)

		// grandpa acts on odd counter values, grandma on even ones
		if (counter % 2 == 0) return
		// Incrementing hands the next turn to grandma, whose guard lets only even values through.
		counter++

		if (halfCounter == 0) {
			actor.addCommand(ClearTracksCommand())
			playAnim(actor, "skates_pair/start")
		} else if (halfCounter >= targetSteps) {
			// Only grandpa's side may start the pig's judging, and only when grandma is free, with even
			// odds.
			if (!scene.grandma.isBusy() && Random.nextFloat() < 0.5f)
				scene.pig.runScript(PigJudgeScript())
			actor.addCommand(ClearTracksCommand())
			playAnim(actor, "skates_pair/end")
			// Queued after the end animation, so grandpa leaves the scene only once it has played.
			actor.addCallback {
				actor.arenaActor.release()
				actor.extractAI()
			}
		} else {
			actor.addCommand(ClearTracksCommand())
			playAnim(actor, animNameElement)
		}
	}


	override fun onThinkingB(actor: ScriptArenaActor) {
		require(actor is GrandmaScript)

		if (counter % 2 != 0) return //todo: повторяющийся код
		counter++

		if (halfCounter == 0) {
			actor.addCommand(ClearTracksCommand())
			playAnim(actor, "skates_pair/start")
		} else if (halfCounter >= targetSteps) {
			actor.addCommand(ClearTracksCommand())
			playAnim(actor, "skates_pair/end")
			actor.addCallback {
				actor.arenaActor.release()
				actor.extractAI()
			}
		} else {
			actor.addCommand(ClearTracksCommand())
			playAnim(actor, animNameElement)
		}
	}


	private fun playAnim(actor: ScriptArenaActor, name: String) {
		// Both sides pass the same pairController, so their animations run through one shared
		// helper.
		actor.addCommand(SkateSoundHelper.SkateAnimation(pairController, name))
	}


	override fun onInit() = pairController.prepare()

	/**
	 * Built on first access, which needs scene to be available by then.
	 */
	private val pairController: SkateSoundHelper by lazy { SkateSoundHelper(scene) }


	inner class GrandpaSkatingAction : ArenaTarget() {
		init {
			nodeId = maxSteps
			direction2 = 2
			isPinned = true
		}


		override fun createRenderer(): Script {
			return GrandpaSkatingState(this@PairIceSkatingScene)
		}


		inner class GrandpaSkatingState(private val pairScene: PairIceSkatingScene) : GrandpaScene2("grandpa-pair-ice-skating") {
			override fun acceptBaseAnim(baseAnim: String): Boolean {
				return false
			}

			/**
			 * If both are in the activity and the partner is already in this scene, grandpa
			 * scratches his head, otherwise he queues a join. If either has left, he walks to a
			 * pinned village target and exits.
			 */
			override fun onIdle() {
				if (human.isInActivity(pairScene.sceneName) &&
					partner().isInActivity(pairScene.sceneName)
				) {
					if (partner().currentActivity() == pairScene.sceneName)
						addPlay("mini_scene/scratch_head")
					else
						addCallback { joinScene(pairScene) }
				} else {
					val exit = VillageTarget()
					exit.isPinned = true
					addMoveCommand(GoTargetHumanCommand(exit))
					addCommand(ExitCommand())
				}
			}

			override fun execute() {
				setBusy(true)
				// The put-on-skates animation is skipped when flag 1 is set.
				if (!hasFlag(1)) {
					addAnimation("skates_pair/put_skates")
				}
				addCallback { companionHuman().activate() }
			}

		}
	}


	inner class GrandmaSkatingAction : ArenaTarget() {
		init {
			direction2 = 2
			nodeId = maxSteps
			isPinned = true
		}


		override fun createRenderer(): Script {
			return GrandmaSkatingState(this@PairIceSkatingScene)
		}


		inner class GrandmaSkatingState(private val pairScene: PairIceSkatingScene) : GrandmaScript("grandma-pair-ice-skating") {
			/**
			 * Unlike grandpa's version, this never joins: it only idles while grandpa's current
			 * activity is this scene, and queues nothing otherwise.
			 */
			override fun onIdle() {
				if (human.isInActivity(pairScene.sceneName) &&
					pairScene.getGrandpaActor().isInActivity(pairScene.sceneName)
				) {
					if (pairScene.getGrandpaActor().currentActivity() == pairScene.sceneName)
						addPlay("idle/0")
				} else {
					val exit = VillageTarget()
					exit.isPinned = true
					addMoveCommand(GoTargetHumanCommand(exit))
					addCommand(ExitCommand())
				}
			}


			override fun acceptBaseAnim(baseAnim: String): Boolean {
				return false
			}


			override fun execute() {
				setBusy(true)
				human.activate()
			}

		}
	}


	companion object {
		/**
		 * The pool that onCounterStep samples for ordinary skating steps.
		 */
		private val skatingAnimNames = AnimationNames.ArrayHelper.numbered(
			"skates_pair/skating_",
			3,
			1
		)
	}
}
