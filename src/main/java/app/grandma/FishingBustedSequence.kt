/*
 * Plays out a cat being caught fishing by a sleeping grandpa, with both scripts started together
 * through StartMode.BOTH. The cat side clears its tracks and plays the busted animation. It then
 * fixes its direction and stands, runs away, walks to its tree, sits, and hands its AI back. The
 * grandpa side picks the winter or summer animation set and wakes up. It plays his reaction, fires
 * a scene event and randomizes his head before his own AI is extracted.
 */
package app.grandma

import geometry.Point2
import animal.CatPose
import app.arena.DuelScripts
import app.arena.ScriptArenaActor
import app.cat.Cat
import app.cat.CatChangePoseAction
import app.cat.CatFishing
import app.cat.TreeTarget
import app.command.ClearTracksCommand
import app.village.human.VillageHuman
import actor.command.CommandGo
import actor.command.ExtractAiCommand
import actor.command.WalkScript
import grandpa.GrandpaScene2
import util.DirectionUtils
import animal.GoTargetScript
import app.arena.AnimationPlayer

class FishingBustedSequence(a: ScriptArenaActor, b: ScriptArenaActor) : DuelScripts(a, b, DuelScripts.StartMode.BOTH) {
	override fun thinkingA(actor: ScriptArenaActor) {
		require(actor is CatFishing)

		// An unchecked cast, so an arena actor that is not a Cat throws ClassCastException here.
		val cat = actor.arenaActor as Cat

		actor.add(ClearTracksCommand())
		actor.addPlay("grandpa/fisher/fishing_busted")
		actor.addCallback {
			actor.setActorDirection(DirectionUtils.normalize(actor.actorDirection))
			cat.pose = CatPose.STAND
		}
		actor.add(WalkScript("run"))
		// The run target is 200 units toward lower X at the same Z: from worldX 500 it heads for x
		// 300.
		actor.run(CommandGo(Point2(actor.arenaActor.worldX - 200f, actor.arenaActor.worldZ)).apply { setPrecise(true) })
		actor.add(WalkScript("walk"))
		actor.run(
			GoTargetScript(TreeTarget(actor)).apply { setForced(true) })
		actor.add(CatChangePoseAction(CatPose.SIT))
		actor.add(ExtractAiCommand())
	}

	override fun thinkingB(actor: ScriptArenaActor) {
		// check throws IllegalStateException on a wrong actor, unlike the require in thinkingA.
		check(actor is GrandpaScene2)

		// Any season id other than exactly "winter" selects the summer animations.
		val isWinter = actor.worldModel.context.seasonId == "winter"

		actor.add(ClearTracksCommand())
		// Pending commands are dropped, so the finish animation starts from an empty queue.
		actor.commandProcessor.clearQueue()

		actor.addPlay(
			if (isWinter) "fishing/winter/sleep/finish" else "fishing/summer/sleep/finish"
		)

		actor.addPlay(
			if (isWinter) "fishing/winter/sleep/fishing_cat_busted" else "fishing/summer/sleep/fishing_cat_busted"
		)

		actor.addCallback {
			actor.actorState.play(AnimationPlayer.SceneEvent("fishing_sleep", actor))
			(actor as GrandpaScene2).human
				.setHeadVariation(VillageHuman.HeadMode.RANDOM)
		}
		// Added rather than pushed; extraction is queued behind the animations and callback.
		actor.add(ExtractAiCommand())
	}
}
