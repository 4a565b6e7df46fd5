package village.tree

import app.arena.ArenaActor
import landscape.spine.SpineActor

/**
 * Who shakes the apple tree now: the tree is free while no actor owns it. The shake plays on the tree
 * and on its objects (the snow and leaves that fall from it).
 */
class TreeShakeState(private val trees: TreeWindController) {
    var owner: ArenaActor? = null
        private set

    fun setOwner(actor: ArenaActor?) {
        owner = actor
    }

    /** The tree skeleton the shake plays on. */
    fun resolveGait(): SpineActor = trees.tree

    /** The skeleton of what falls from the tree. */
    fun resolveOverlay(): SpineActor = trees.treeObjects
}
