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
import util.toDirection

class FishingBustedSequence(a: ScriptArenaActor, b: ScriptArenaActor) : DuelScripts(a, b, DuelScripts.StartMode.BOTH) {
	override fun onThinkingA(actor: ScriptArenaActor) {
		require(actor is CatFishing)

		val cat = actor.arenaActor as Cat

		actor.addCommand(ClearTracksCommand())
		actor.addAnimation("grandpa/fisher/fishing_busted")
		actor.addCallback {
			actor.setDirection(actor.actorDirection.toDirection())
			cat.setActorPose(CatPose.STAND)
		}
		actor.addCommand(WalkScript("run"))
		// Runs straight 200 units left along x before walking back to the tree.
		actor.addMoveCommand(CommandGo(Point2(actor.arenaActor.worldX - 200f, actor.arenaActor.worldZ)).apply { setDirect(true) })
		actor.addCommand(WalkScript("walk"))
		actor.addMoveCommand(
			CommandGo(TreeTarget(actor).withCat(cat)).apply { setStrict(true) })
		actor.addCommand(CatChangePoseAction(CatPose.SIT))
		actor.addCommand(ExtractAiCommand())
	}

	override fun onThinkingB(actor: ScriptArenaActor) {
		check(actor is GrandpaScene2)

		// Season picks the winter or summer variant of both animations.
		val isWinter = actor.worldModel.context.model.season.getSeasonId() == "winter"

		actor.addCommand(ClearTracksCommand())
		// Drops grandpa's queued commands so the two finish animations play right after the
		// interrupted one.
		actor.commandProcessor.clear()

		actor.addPlay(
			if (isWinter) "fishing/winter/sleep/finish" else "fishing/summer/sleep/finish"
		)

		actor.addPlay(
			if (isWinter) "fishing/winter/sleep/fishing_cat_busted" else "fishing/summer/sleep/fishing_cat_busted"
		)

		actor.addCallback {
			actor.actorState.setState("fishing_sleep")
			(actor as GrandpaScene2).human
				.setHeadMode(VillageHuman.HeadMode.RANDOM)
		}
		// Pushed rather than added; extraction is placed on the processor directly instead of
		// queued behind the animations.
		actor.commandProcessor.push(ExtractAiCommand())
	}
}
