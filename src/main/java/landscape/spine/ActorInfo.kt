package landscape.spine

import app.ui.item.GuideItem

/**
 * A pose an actor keeps while it moves (carrying, skating...): the prefix of its clips, its gait
 * and the clips that replace the plain walk, flip and transition.
 */
class ActorInfo(prefix: String, private val entry: Entry? = null) {
    /** A pose named later with [setName]. */
    constructor() : this("")

    /** The pose's name, the prefix of its clips ("mushrooms" gives "mushrooms/idle/0"). */
    var prefix: String = prefix
        private set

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

    /* The setter forms grandpa's mushroom walk builds its basket pose by. */

    fun setName(name: String) {
        prefix = name
    }

    fun setWalkItem(item: GuideItem) {
        gait = item
    }

    /** The clip of a turn on the spot in this pose. */
    fun setRotationAnim(name: String) {
        flipAnimationName = name
    }

    /** How the pose's clips are mixed. */
    class Flags {
        /** Whether a clip change leaves a fading copy of the last pose behind. */
        var ghosting = true
            private set

        /** Whether every clip change blends, even where the scene would cut. */
        var forceAnimBlending = false

        fun setUseGhosting(value: Boolean) {
            ghosting = value
        }
    }

    var flags = Flags()
        private set

    fun setFlags(value: Flags) {
        flags = value
    }
}
