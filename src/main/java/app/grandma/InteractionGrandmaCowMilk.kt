package app.grandma

import app.arena.ArenaTarget
import app.cow.Cow

/** Grandma milking the cow: the cow walks to the milking spot at its home area's left edge (depth [spotZ]). */
class InteractionGrandmaCowMilk(val cow: Cow, private val spotZ: Float) {
    /** The cow's walk target: the milking spot. */
    inner class Milk : ArenaTarget(cow.leftEdgeX, spotZ)
}
