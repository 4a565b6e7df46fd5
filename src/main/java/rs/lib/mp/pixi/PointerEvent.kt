/*
 * Defines the abstract pointer event: an action code named in ACTION_NAMES, a stage position, and
 * flags that handlers set while the event is dispatched. Subclasses supply the per-pointer data.
 */
package rs.lib.mp.pixi

import rs.core.event.Event
import geometry.Point2

abstract class PointerEvent(val action: Int, val localX: Float, val localY: Float, private val timestamp: Long) : Event("RsEvent") {
    override var target: Any? = null
    @JvmField
    var preventDefault: Boolean = false







    var localPoint: Point2? = null

    /** The pointer's place on the stage, as [localX] and [localY]. */
    val x: Float get() = localX
    val y: Float get() = localY
    val isCancelAction: Boolean get() = action == 3

    /**
     * Codes 0 and 5 are the first pointer and an additional pointer going down.
     */
    val isDownAction: Boolean get() = action == 0 || action == 5

    val isStopped: Boolean get() = isPressed || isConsumed || isPropagating

    var isPressed = false




    val isMoveAction: Boolean get() = action == 2

    /**
     * Cancel (3) and pointer_up (6) count as up as well, so a cancelled gesture ends the same way
     * as a release.
     */
    val isUpAction: Boolean get() = action == 1 || action == 3 || action == 6

    abstract fun getPointerId(pointerIndex: Int): Int

    abstract val pointerCount: Int

    abstract val actionIndex: Int

    abstract fun getPointerType(pointerIndex: Int): Int

    abstract fun getPointerX(pointerIndex: Int): Float

    abstract fun getPointerY(pointerIndex: Int): Float

    var isConsumed = false
    var isPropagating = false




    var isCaptured = false

























    override fun toString(): String {
        // Codes missing from the map print as the number itself, so code 9 prints as action=9.
        val act = ACTION_NAMES.get(action) ?: action
        return "action=${act}, x=$localX, y=$localY}"
    }

    lateinit var nativeEvent: Any

    companion object {
        private val ACTION_NAMES = mapOf(0 to "down", 1 to "up", 2 to "move",
                3 to "cancel", 4 to "outside", 5 to "pointer_down", 6 to "pointer_up")
    }
}
