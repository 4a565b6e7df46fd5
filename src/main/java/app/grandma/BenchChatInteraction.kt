/*
 * Pairs grandpa (side A) with grandma on the bench (side B) for one exchange. Each side's first
 * turn queues its animation at a shared random index. Each later turn queues an ExtractAiCommand
 * instead.
 */
package app.grandma

import actor.command.ExtractAiCommand
import app.arena.DuelScripts
import app.arena.ScriptArenaActor
import app.village.grandma.GrandmaBenchScript
import grandpa.GrandpaBench
import kotlin.random.Random

/** Grandma on the bench rouses grandpa: she plays one wake-up animation and he the matching reaction. */
class BenchChatInteraction(
    a: ScriptArenaActor,
    b: ScriptArenaActor,
    startNow: DuelScripts.StartMode,
) : DuelScripts(a, b, startNow) {
    /**
     * Drawn once per scene so both sides play the matching entry. An empty wakeAnims makes nextInt
     * throw, and sleepReactionAnims needs at least wakeAnims.size entries.
     */
    private val index = Random.nextInt(GrandmaBenchScript.wakeAnims.size)
    private var grandpaDone = false
    private var grandmaDone = false

    override fun thinkingA(me: ScriptArenaActor) {
        require(me is GrandpaBench)
        if (grandpaDone) {
            me.add(ExtractAiCommand())
            return
        }
        me.add(me.ActionEntry(GrandpaBench.sleepReactionAnims[index]))
        grandpaDone = true
    }

    override fun thinkingB(me: ScriptArenaActor) {
        require(me is GrandmaBenchScript)
        if (grandmaDone) {
            me.add(ExtractAiCommand())
            return
        }
        me.add(me.BenchAction(GrandmaBenchScript.wakeAnims[index]))
        grandmaDone = true
    }
}
