/*
 * Scripts an artist painting the Mona Lisa step by step while grandma watches from a bench. The
 * artist queues a start, six painting steps with occasional idles, a final idle, a finish and a
 * scripted walk. Grandma starts, idles, waits, then reacts twice. Both sides end by extracting
 * their AI.
 */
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
	override fun thinkingA(input: ScriptArenaActor) {
		require(input is ArtistScene)
		val actor = input

		actor.add(actor.ActionStep("artist/monalisa/start"))
		// 0..5 is inclusive, giving six painting steps. Before each one an idle is added with a
		// 1-in-3 chance, only when nextInt(3) returns 0 out of 0, 1 and 2.
		for (i in 0..5) {
			if (Random.nextInt(3) == 0)
				actor.add(actor.ActionStep(ArtistScene.idleMonaLisaIds[i]))
			actor.add(actor.ActionStep(ArtistScene.paintMonaLisaIds[i]))
		}
		// Index 6 is read after the loop whatever the random draws, so idleMonaLisaIds needs at
		// least seven entries.
		actor.add(actor.ActionStep(ArtistScene.idleMonaLisaIds[6]))
		actor.add(ClearTracksCommand())
		actor.add(actor.ActionStep("artist/monalisa/finish"))
		actor.add(ScriptedWalk(9))
		actor.add(ExtractAiCommand())
	}

	override fun thinkingB(input: ScriptArenaActor) {
		require(input is GrandmaBenchScript) { "grandma on bench expected" }
		val actor = input

		actor.add(actor.BenchAction("monalisa/start"))
		actor.add(actor.BenchAction("monalisa/idle"))
		actor.add(ClearTracksCommand())
		// The pause comes after the track clear, between grandma's idle and her two reactions.
		actor.add(DelayAction(3000))
		actor.add(actor.BenchAction("monalisa/reaction"))
		actor.add(actor.BenchAction("monalisa/reaction"))
		actor.add(ExtractAiCommand())
	}
}
