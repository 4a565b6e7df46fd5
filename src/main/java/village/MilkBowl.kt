package village

/**
 * The milk bowl grandma sets out by the house: whether it is out, how full it is, and whether a cat
 * or grandma has claimed it.
 */
class MilkBowl(private val arena: VillageArena) {
    /** 1 when freshly filled, 0 when empty. */
    var fillLevel = 0f
    var isFlagged = false
    var isBowlAttached = false
        private set

    val isFilled: Boolean
        get() = isBowlAttached && fillLevel > 0f

    /** Sets the bowl out, full. */
    fun prepare() {
        isBowlAttached = true
        fillLevel = 1f
    }

    /** Sets the bowl out full and unclaimed again. */
    fun reset() {
        prepare()
        isVisible = true
        isFlagged = false
    }

    /** Takes the bowl away. */
    fun detach() {
        isBowlAttached = false
        fillLevel = 0f
        isFlagged = false
    }

    companion object {
        /** Depth of the bowl in front of the navigation node it stands on. */
        fun zOffset(): Float = 5f
    }

    /** Whether the bowl shows by the house. */
    var isVisible = false
        private set

    fun show() {
        isVisible = true
    }

    fun hide() {
        isVisible = false
    }
}
