/*
 * Routes pointer events on a RenderStage to display objects. A down makes the topmost interactive
 * object under the pointer the pressed object, and that object receives every following event
 * until the up, until it leaves the stage or until the event is captured. dispatchToTarget first
 * fires the shared BooleanSignal and then lets the event bubble up through interactive ancestors.
 * The press point and scroll flags carry over between calls, so events must arrive in order from
 * down to up.
 */
package rs.lib.mp.pixi

import geometry.Point2
import device.Device
import rs.core.event.BooleanSignal
import rs.core.event.ObservableValue
import rs.core.p
import kotlin.math.abs

class InteractionManager(private val stage: RenderStage) {
    private val dispatcher = BooleanSignal()
    val scrollLockedProperty = ObservableValue(false).apply {
        name = "isScrollLocked"
        logEnabled = true
        onChange { v -> p("isScrollLocked=$v") }
    }
    private var pressedDob: DisplayObject? = null
    private var pressPoint: Point2? = null
    private var isScrollingX = false
    private var isScrollingY = false



    /**
     * Depth-first search for the hit object. It tests the objects dob draws itself first, then its
     * children from last to first so the topmost wins, and then dob itself. It only enters a
     * container with a clipRect when the point hits that container. z turns true below any
     * interactive container other than the stage, so a non-interactive SubTextureImage inside such
     * a container can still be the hit.
     */
    private fun findHitDob(dob: DisplayObject, x: Float, y: Float, z: Boolean): DisplayObject? {
        if (!dob.isVisible || !dob.isEnabled || dob.alpha < 1.0E-8f) {
            return null
        }
        for (dob2 in dob.dobsDrawnByMyself) {
            if (dob2.wantHitTest() && dob2.globalHitTest(x, y)) {
                return dob2
            }
        }
        if (dob is DisplayObjectContainer) {
            val clipRect = dob.clipRect
            if (clipRect == null || dob.globalHitTest(x, y)) {
                for (i2 in dob.children.size - 1 downTo 0) {
                    val dob3 = dob.getChildAt(i2)
                    val nz = (dob.isInteractive && dob !== stage) || z
                    val findHitDob = findHitDob(dob3, x, y, nz)
                    if (findHitDob != null) {
                        return findHitDob
                    }
                }
            }
        }
        if (!dob.isInteractive && (!z || dob !is SubTextureImage)) {
            return null
        }
        if (dob.wantHitTest() && dob.globalHitTest(x, y)) {
            return dob
        }
        return null
    }

    private fun dispatchToTarget(target: DisplayObject?, event: PointerEvent) {
        // A down records the press point and clears both scroll flags. Each flag then stays true,
        // until the next down, once its axis has moved more than Device.touchSlop from that point.
        if (event.isDownAction) {
            pressPoint = Point2(event.localX, event.localY)
            event.localPoint = pressPoint
            isScrollingX = false
            isScrollingY = false
        } else {
            pressPoint?.let {
                val dx = abs(event.localX - it.values[0])
                val dy = abs(event.localY - it.values[1])
                if (dx > Device.touchSlop) {
                    isScrollingX = true
                }
                event.isPressed = isScrollingX
                if (dy > Device.touchSlop) {
                    isScrollingY = true
                }
                event.isConsumed = isScrollingY
            }
        }
        var currentTarget: DisplayObject? = target
        this.currentTarget = target
        event.target = currentTarget
        dispatcher.dispatch(event)
        // Each interactive object gets motion(). It passes the event to its parent only by setting
        // preventDefault; otherwise dispatch stops there. Non-interactive objects are skipped.
        while (currentTarget != null) {
            if (currentTarget.isInteractive) {
                event.preventDefault = false
                event.target = currentTarget
                currentTarget.isHit = currentTarget.globalHitTest(event.localX, event.localY)
                currentTarget.motion(event)
                if (event.preventDefault) {
                    currentTarget = currentTarget.parent
                } else {
                    break
                }
            } else {
                currentTarget = currentTarget.parent
            }
        }
        // A captured event hands the rest of the press to the stage, unless scrolling is locked.
        if (event.isCaptured && !scrollLockedProperty.value) {
            p("InteractionManager, pressedDob discarded")
            pressedDob = stage
            pressPoint = null
        }
        if (event.isUpAction) {
            pressPoint = null
        }
    }

    private fun findInteractiveAt(x: Float, y: Float): DisplayObject {
        var hit = hitTest(x, y)
        // With no hit, or no interactive ancestor, the stage becomes the target.
        while (hit != null && !(hit.isInteractive)) {
            hit = hit.parent
        }
        return hit ?: stage
    }

    fun hitTest(x: Float, y: Float): DisplayObject? {
        return findHitDob(stage, x, y, false)
    }

    fun getDispatcher(): BooleanSignal = dispatcher

    fun getPressedDob(): DisplayObject? = pressedDob

    fun handleEvent(rsEvent: PointerEvent, time: Long) {
        val action = rsEvent.action
        val target = findInteractiveAt(rsEvent.localX, rsEvent.localY)
        // actions 0 and 5 start a new press
        val isDown = action == 0 || action == 5
        // Moves and ups go to the pressed object, or to the stage if that object has been removed
        // from it.
        if (!isDown) {
            pressedDob?.let {
                if (!it.isOnStage()) {
                    pressedDob = stage
                }
            }
            pressedDob?.let {
                rsEvent.target = it
                dispatchToTarget(it, rsEvent)
                // The press ends with its up: the next down finds its own target.
                if (rsEvent.isUpAction) pressedDob = null
                return
            }
        }
        // A second pointer (actionIndex 1) takes over the press; any other down during an active
        // press goes to the existing pressed object.
        if (isDown && (pressedDob == null || rsEvent.actionIndex == 1)) {
            pressedDob = target
            target.isHit = true
        }
        val pressed = pressedDob
        // A non-down with no active press only reaches the stage, and only when nothing
        // interactive is under it.
        if (pressed == null && target !== stage) {
            return
        }
        dispatchToTarget(pressed ?: target, rsEvent)
    }

    /** The object the last pointer event was dispatched to. */
    var currentTarget: DisplayObject? = null
        private set

    /** Every pointer event, before it reaches its target. */
    val onEvent: BooleanSignal
        get() = dispatcher
}
