package app.grandma

import kotlin.random.Random
import app.arena.DuelScripts
import app.arena.ScriptArenaActor
import app.command.ClearTracksCommand
import app.command.DelayAction
import actor.command.ExtractAiCommand
import actor.command.ScriptedWalk
import app.village.grandma.GrandmaBenchScript
import grandpa.ArtistScene

class MonaLisaSequence(a: ScriptArenaActor, b: ScriptArenaActor, startNow: DuelScripts.StartMode) : DuelScripts(a, b, startNow) {
	override fun onThinkingA(input: ScriptArenaActor) {
		require(input is ArtistScene)
		val actor = input

		actor.addCommand(actor.PlayAnim("artist/monalisa/start"))
		// Six main animations in order, each preceded by a one-in-three chance of the matching
		// extra animation; extraAnims must hold at least seven entries because index 6 is always
		// played after the loop.
		for (i in 0..5) {
			if (Random.nextInt(3) == 0)
				actor.addCommand(actor.PlayAnim(ArtistScene.Companion.extraAnims()[i]))
			actor.addCommand(actor.PlayAnim(ArtistScene.Companion.mainAnims()[i]))
		}
		actor.addCommand(actor.PlayAnim(ArtistScene.Companion.extraAnims()[6]))
		actor.addCommand(ClearTracksCommand())
		actor.addCommand(actor.PlayAnim("artist/monalisa/finish"))
		actor.addCommand(ScriptedWalk(9))
		actor.addCommand(ExtractAiCommand())
	}

	override fun onThinkingB(input: ScriptArenaActor) {
		require(input is GrandmaBenchScript) { "grandma on bench expected" }
		val actor = input

		actor.addCommand(actor.PlayAnim("monalisa/start"))
		actor.addCommand(actor.PlayAnim("monalisa/idle"))
		actor.addCommand(ClearTracksCommand())
		// Grandma waits three seconds before reacting twice.
		actor.addCommand(DelayAction(3000))
		actor.addCommand(actor.PlayAnim("monalisa/reaction"))
		actor.addCommand(actor.PlayAnim("monalisa/reaction"))
		actor.addCommand(ExtractAiCommand())
	}
}
