package app.grandma

import app.arena.ArenaTarget
import app.cow.Cow
import app.village.grandma.GrandmaActor
import app.village.grandma.GrandmaScript
import app.village.grandma.PhoneScript
import app.village.human.GoTargetHumanCommand

/** A target beside the cow that grandma walks to before she takes her phone out. */
class GrandmaAnchor(val grandma: GrandmaActor, val cow: Cow) {
    val target = ArenaTarget()

    /** Places the target at the cow's current position and registers it with the cow. */
    fun attach() {
        target.x = cow.worldX
        target.z = cow.worldZ
        cow.addTraceChild(target)
    }

    fun detach() {
        cow.removeTraceChild(target)
    }

    /** Walks grandma to the anchor's target, then runs her phone script. */
    inner class PhoneWalkScript : GrandmaScript("grandma_phone_walk") {
        override fun onStart() {
            super.onStart()
            add(GoTargetHumanCommand(this@GrandmaAnchor.target))
            add(PhoneScript())
        }
    }
}
