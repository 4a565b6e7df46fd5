package partners

import app.arena.ArenaTarget
import app.village.human.GoTargetHumanCommand
import app.village.human.ScriptHuman

/**
 * The partner's walk over to grandpa: it goes to the spot 60 units beside him.
 */
class PartnerWalk : ScriptHuman("partner_walk") {
    /** Queues the walk; the actor must be set first. */
    fun setup() {
        val grandpa = arena.grandpa
        val target = ArenaTarget()
        target.x = grandpa.worldX + 60f
        target.z = grandpa.worldZ
        add(GoTargetHumanCommand(target))
    }
}
