package landscape.spine

import app.ui.item.GuideItem

/**
 * A pose an actor keeps while it moves (carrying, skating...): the prefix of its clips, its gait
 * and the clips that replace the plain walk, flip and transition.
 */
class ActorInfo(val prefix: String, private val entry: Entry? = null) {
    /** What the rig can do in this pose. */
    class RigDefinition(val hasFullRotation: Boolean)

    /** The way of walking in this pose; a free walk may go along any angle. */
    class Entry(val isFree: Boolean)

    /** The gait used while the pose holds; null keeps the actor's own. */
    var gait: GuideItem? = null

    /** The walk clip of the pose; null when the pose walks with the plain clips. */
    var animationName: String? = null

    var flipAnimationName: String? = null

    var transitionAnimation: String? = null

    /** Name of the item carried in this pose, if any. */
    var carriedItem: String? = null

    var definition: RigDefinition? = null

    fun entry(): Entry? = entry
}
