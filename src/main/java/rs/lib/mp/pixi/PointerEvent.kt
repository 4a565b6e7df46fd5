package rs.lib.mp.pixi

import rs.core.event.Event
import rs.core.math.Point2

/**
 * Action codes follow the ACTION_NAMES table: 0 down, 1 up, 2 move, 3 cancel, 4 outside, 5
 * pointer_down, 6 pointer_up.
 */
abstract class PointerEvent(private val action: Int, private val localX: Float, private val localY: Float, private val timestamp: Long) : Event("RsEvent") {
    @JvmField
    var target: DisplayObject? = null
    @JvmField
    var preventDefault: Boolean = false

    fun getAction(): Int = action

    fun getLocalX(): Float = localX

    fun getLocalY(): Float = localY

    private var localPoint: Point2? = null
    fun isCancelAction(): Boolean = action == 3

    /**
     * Covers both the first pointer going down (0) and additional pointers going down (5).
     */
    fun isDownAction(): Boolean = action == 0 || action == 5

    /**
     * Set by a press, consume or the propagating flag; any one of them counts as stopped.
     */
    fun isStopped(): Boolean = pressed || consumed || propagating

    private var pressed = false

    fun isPressed(): Boolean {
        return pressed
    }

    fun isMoveAction(): Boolean = action == 2

    /**
     * Cancel counts as an up so that press state is released when a gesture is aborted.
     */
    fun isUpAction(): Boolean = action == 1 || action == 3 || action == 6

    abstract fun getPointerId(pointerIndex: Int): Int

    abstract fun getPointerCount(): Int

    abstract fun getActionIndex(): Int

    abstract fun getPointerType(pointerIndex: Int): Int

    abstract fun getPointerX(pointerIndex: Int): Float

    abstract fun getPointerY(pointerIndex: Int): Float

    private var consumed = false
    private var propagating = false

    fun isConsumed(): Boolean {
        return consumed
    }

    private var captured = false
    fun isCaptured(): Boolean {
        return captured
    }

    fun setLocalPoint(point: Point2) {
        localPoint = point
    }

    fun setPropagating(b: Boolean) {
        propagating = b
    }

    fun setPressed(b: Boolean) {
        pressed = b
    }

    fun setCaptured(b: Boolean) {
        captured = b
    }

    fun setConsumed(b: Boolean) {
        consumed = b
    }

    override fun toString(): String {
        // Unknown codes print as the raw number.
        val act = ACTION_NAMES.get(action) ?: action
        return "action=${act}, x=$localX, y=$localY}"
    }

    /**
     * Must be set before it is read, or access throws.
     */
    lateinit var nativeEvent: Any

    companion object {
        private val ACTION_NAMES = mapOf(0 to "down", 1 to "up", 2 to "move",
                3 to "cancel", 4 to "outside", 5 to "pointer_down", 6 to "pointer_up")
    }
}
