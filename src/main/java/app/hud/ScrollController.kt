/*
 * Turns pointer gestures on an attached container into a scroll offset over a row of equal cells,
 * and animates flings, snaps and requested scrolls on a 16 ms Timer. A down event records the
 * start point. Moves set scrollX, with damped overscroll past either end. The up event picks a
 * fling velocity and starts the ticker, and each tick runs updateFling, which accelerates toward a
 * target and stops there. scrollX, selectedIndex, orientation and isDragged are observable, so
 * setting them dispatches scrollEvent, realigns to a cell, retunes the gesture tracker or updates
 * the stage's scroll lock. Pointer input arrives only after attach, and dispose stops the timer.
 */
package app.hud

import geometry.Point2
import logging.Log
import device.Device
import time.Timer
import time.units.DelegateFactory
import properties.PropertyDelegate
import i18n.Localizer
import rs.core.event.BooleanSignal
import rs.core.event.EventListener
import rs.core.thread.ThreadController
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.PointerEvent
import rs.lib.mp.ui.InertiaScroller
import app.thread.Clock
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

class ScrollController(private val target: DisplayObject) {
    /**
     * Copied into preventDefault of each pointer event that reaches the drag handling.
     */
    var isEnabled = false
    val changeEvent = BooleanSignal()
    val scrollEvent = BooleanSignal()
    val cellChangeEvent = BooleanSignal()

    /**
     * When false, a vertical movement past touch slop does not stop a horizontal drag from
     * starting.
     */
    var isSnappable = true
    /**
     * Each lock flag blocks one direction. Left and right stop a drag from starting toward that
     * side. Down and up stop a vertical movement from marking the gesture as vertical.
     */
    var lockedDown = false
    var lockedUp = false
    var lockedLeft = false // locks scroll left/right
    var lockedRight = false
    /**
     * Reverse layout applies only when this flag and Localizer.isRtl are both true.
     */
    var isRightToLeft = false // is in rtl mode

    var label: String? = null
    private var isHorizontal = true
    /**
     * Sets the width of the snap range around the touched cell, the step used by scrollToPage and
     * the minimum fling speed.
     */
    var cellsPerPage = 0

    /**
     * Compared with the drag time from time.Clock; drags no longer than this get no fling velocity
     * and only snap.
     */
    var flingThreshold = 0 // minimum drag duration for a fling

    /**
     * When false, alignToCell does nothing, and after a drag the velocity decays by 10% per tick
     * unless a rubber-band snap applies.
     */
    var isScrollEnabled = true

    /**
     * The value 1 makes the controller vertical, which swaps the pointer axes; any other value,
     * including the default 2, is horizontal.
     */
    private var orientationDelegate: PropertyDelegate<Int> = DelegateFactory.observable(2) { v: Int -> setOrientationInternal(v) }
    var orientation: Int by orientationDelegate

    /**
     * Writes dispatch scrollEvent, which owners use to reposition content.
     */
    private var scrollXDelegate: PropertyDelegate<Float> = DelegateFactory.observable(0f) { v: Float -> notifyScrollChanged(v) }
    var scrollX: Float by scrollXDelegate

    private var cellCountDelegate: PropertyDelegate<Int> = DelegateFactory.property(-1)
    var cellCount: Int by cellCountDelegate

    private var cellWidthDelegate: PropertyDelegate<Float> = DelegateFactory.property(0f)
    var cellWidth: Float by cellWidthDelegate

    private var screenWidthDelegate: PropertyDelegate<Float> = DelegateFactory.property(0f)

    /**
     * Sets or gets length of the scrolling view.
     *
     * If it is 0, scroller will use _cellWidth_ as view length.
     */
    var screenWidth: Float by screenWidthDelegate

    private var edgeWidthDelegate: PropertyDelegate<Float> = DelegateFactory.property(0f)

    /** Sets or gets width of edge of table */
    var edgeWidth: Float by edgeWidthDelegate

    private var separatorWidthDelegate: PropertyDelegate<Float> = DelegateFactory.property(0f)

    /** Sets or gets width of a space between cells of table */
    var separatorWidth: Float by separatorWidthDelegate

    /**
     * Also the dampening range: overscroll approaches but never reaches sideGap, and 0 makes the
     * ends hard stops.
     */
    private var sideGapDelegate: PropertyDelegate<Float> = DelegateFactory.property(40f)

    /** Sets or gets width of a space for drag animation at table edges */
    var sideGap by sideGapDelegate

    /**
     * Setting it realigns scrollX to that cell when cellWidth is nonzero, then dispatches
     * cellChangeEvent.
     */
    private var selectedIndexDelegate: PropertyDelegate<Int> = DelegateFactory.observable(0) { v: Int -> notifyCellSelected(v) }
    var selectedIndex by selectedIndexDelegate

    /**
     * Writes mirror the drag state into the stage dispatcher's scrollLockedProperty.
     */
    private var isDraggedDelegate: PropertyDelegate<Boolean> = DelegateFactory.observable(false) { v: Boolean -> setStageTouchEnabled(v) }
    var isDragged by isDraggedDelegate

    private val dragEndEvent = BooleanSignal()

    /** Dispatched when scroller stops after drag, fling or transition */
    val settleEvent = BooleanSignal()

    /*
     * Additional scrolling variables
     */
    private var isSnapping = false
    /**
     * Extra offset added by alignToCell. It is 0 at the first cell, edgeWidth at the last page,
     * and keeps its previous value in between.
     */
    private var scrollBase = 0f
    /**
     * Cell index at drag start, rounded up; the snap range runs from one page before it to one
     * page after it.
     */
    private var touchCell = -1
    private var lastVisibleCell = -1
    private var firstVisibleCell = -1
    private var reverseFirstVisibleCell = 0
    /**
     * Set when the pointer moves vertically past touch slop in an unlocked direction. While
     * isSnappable, it prevents a horizontal drag from starting.
     */
    private var isVerticalBlocked = false
    private var isDragEndEventEnabled = false

    private var dragStartPoint: Point2? = null
    private var dragStartTime: Long = 0L
    private var dragOffset = 0f // drag distance along the scroll axis
    private var reverseMinScroll = 0f

    /**
     * Holds scrollX at drag start; each move adds the pointer delta to its first value.
     */
    private lateinit var dragStartContentPoint: Point2
    private val gestureTracker = InertiaScroller()
    var flingVelocity = 0f
        private set
    private var acceleration = 0f
    /**
     * Fires updateFling about every 16 ms while running. handleDragStart also uses its running
     * state to tell whether content was still moving.
     */
    private val ticker = Timer(16L)
    private var lastFrameTime = 0L
    /**
     * NaN means the motion follows a drag and updateFling computes a snap point; a number is an
     * explicit target set by scrollToPosition.
     */
    private var targetScrollX: Float = Float.NaN
    /**
     * Cell requested through scrollToCell, or -1; it is reset when the motion settles.
     */
    private var pendingCell = -1

    /**
     * Scales the minimum fling speed that handleDragEnd applies.
     */
    @Suppress("PrivatePropertyName")
    private val MAX_ACCELERATION = 2.5f

    private fun setOrientationInternal(v: Int) {
        isHorizontal = v != 1
        gestureTracker.setDirection(v)
    }

    private fun setStageTouchEnabled(b: Boolean) {
        target.requireStage().eventDispatcher.scrollLockedProperty.value = b
    }

    private fun notifyScrollChanged(f: Float) {
        scrollEvent.dispatch(null)
    }

    private fun notifyCellSelected(i: Int) {
        if (cellWidth != 0f) {
            alignToCell()
        }
        cellChangeEvent.dispatch(null)
    }

    /**
     * Maps an overscroll distance to a value that grows toward range without reaching it. With
     * range 40, an overshoot of 40 gives 40*(1-e^-1) ≈ 25.3, and an overshoot of 120 gives ≈ 38.0.
     */
    private fun dampen(value: Float, range: Float): Float {
        return ((1 - exp((-abs(value) / range).toDouble())) * range).toFloat()
    }

    private fun getViewLength(): Float {
        return if (screenWidth == 0f) cellWidth else screenWidth
    }

    /**
     * Content length is the cells plus the separators between them; 5 cells of 100 with separator
     * 10 give 5*110-10 = 540.
     */
    private fun getMaxScroll(): Float {
        return cellCount * (cellWidth + separatorWidth) - separatorWidth
    }

    /**
     * Lowest scrollX allowed. With a 300 view and 540 of content it is -240; it is 0 whenever the
     * content fits, which updateFling treats as a small list.
     */
    fun getMinScroll(): Float {
        return min(0f, getViewLength() - getMaxScroll())
    }

    fun hasMotionListener(): Boolean {
        return motionSource?.onMotion?.has(motionListener) == true
    }

    /**
     * Setting targetScrollX makes updateFling accelerate toward x instead of computing a snap
     * point. The SwipeEvent is enabled only while pendingCell is set, as scrollToCell sets it.
     */
    fun scrollToPosition(x: Float) {
        targetScrollX = x
        flingVelocity = 0f
        lastFrameTime = time.Clock.now()
        ticker.start()
        val scrollEvent = SwipeEvent()
        scrollEvent.isEnabled = pendingCell != -1
        changeEvent.dispatch(scrollEvent)
    }

    /**
     * Scrolls just enough to show the cell with half a cell of margin, or no margin for the first
     * and last cell. Example: cellWidth 100, separator 10, view 300, scrollX 0, index 3 gives x =
     * 330, scroll = 330+100+50-300 = 180, target -180. A fully visible cell gives scroll 0, but
     * the animation still starts.
     */
    fun scrollToCell(index: Int) {
        val reverse = isRightToLeft && Localizer.isRtl
        val viewWidth: Float = getViewLength()
        var margin = cellWidth / 2
        if (index == 0 || index == cellCount - 1) {
            margin = 0f
        }
        var x = scrollX + index * (cellWidth + separatorWidth)
        // In reverse layout cells are counted from the right edge of the view.
        if (reverse) {
            x = scrollX + viewWidth - (index + 1) * (cellWidth + separatorWidth)
        }
        var scroll = 0f
        if (x + cellWidth + margin > viewWidth) {
            scroll = x + cellWidth + margin - viewWidth
        } else if (x - margin < 0) {
            scroll = x - margin
        }

        pendingCell = index
        scrollToPosition(scrollX - scroll)
    }

    fun scrollToPage(index: Int) {
        scrollToCell(cellsPerPage * index)
    }

    /**
     * Delegates to scrollToCell, so the move is animated like any other.
     */
    fun jumpToCell(index: Int) {
        scrollToCell(index)
    }

    private fun handleDragMove(event: PointerEvent) {
        val reverse = isRightToLeft && Localizer.isRtl
        if (isDragged) {
            event.preventDefault = false
        }
        val i = checkNotNull(motionSource)

        dragStartPoint?.let { st ->
            gestureTracker.onMove(event)
            // In vertical orientation the axes are swapped, so X below is always the scroll axis,
            // matching the order stored in dragStartPoint.
            val currentX = if (isHorizontal) event.localX else event.localY
            val currentY = if (isHorizontal) event.localY else event.localX
            val deltaX: Float = currentX - st.values[0]
            val deltaY: Float = currentY - st.values[1]
            dragOffset = deltaX
            val horizontalDrag = abs(deltaX) > Device.touchSlop
            // Once set, the vertical flag stays until the next drag start or end.
            if (abs(deltaY) > Device.touchSlop) {
                isVerticalBlocked = (deltaY < 0 && !lockedDown || deltaY > 0 && !lockedUp)
            }
            // A drag needs movement past touch slop toward an unlocked side.
            val willDrag = horizontalDrag && (deltaX < 0 && !lockedLeft || deltaX > 0 && !lockedRight)
            if (!isVerticalBlocked || !isSnappable) {
                if (willDrag && !isDragged) {
                    // Runs once per drag: the source's dragged() is called, and changeEvent
                    // receives an enabled SwipeEvent.
                    isDragged = true
                    i.dragged()
                    val swipeEvent = SwipeEvent()
                    swipeEvent.isEnabled = true
                    changeEvent.dispatch(swipeEvent)
                }
            }
            // The position follows the pointer from the start offset within [getMinScroll(), 0],
            // or within [0, -getMinScroll()] in reverse. Past either end the excess is dampened by
            // sideGap, so with sideGap 40, pulling 40 past the top shows 25.3.
            if (isDragged) {
                var x = dragStartContentPoint.values[0] + deltaX
                var max = 0f
                var min = getMinScroll()
                if (reverse) {
                    reverseMinScroll = min
                    max = -min
                    min = 0f
                }
                if (x > max) {
                    val gap = x - max
                    x = if (sideGap == 0f) max else dampen(gap, sideGap) + max
                }
                // min becomes the result: below the range it is the bound minus the dampened gap,
                // otherwise it takes x.
                if (x < min) {
                    val gap = min - x
                    if (sideGap != 0f) {
                        min -= dampen(gap, sideGap)
                    }
                } else {
                    min = x
                }
                scrollX = min
            }
        }

    }

    private fun handleDragStart(event: PointerEvent) {
        val reverse = isRightToLeft && Localizer.isRtl
        val k = if (reverse) 1 else -1

        isVerticalBlocked = false
        // If the ticker was running, the touch catches moving content and counts as an ongoing
        // drag, so the snap range from the earlier drag is kept.
        isDragged = ticker.isRunning
        ticker.stop()
        val currentX: Float = event.localX
        val currentY: Float = event.localY
        dragStartPoint = if (isHorizontal) Point2(currentX, currentY) else Point2(currentY, currentX)
        dragStartContentPoint = Point2(scrollX, 0f)

        dragStartTime = time.Clock.now()

        gestureTracker.onDown(event)

        if (!isDragged) {
            // Rounds -scrollX/step up unless within 0.01 of a whole cell; scrollX -240 with step
            // 110 gives 2.18+0.99, so cell 3. The range spans one page on each side, clamped to
            // valid cells, and in reverse k is +1 and the ends are swapped.
            touchCell = floor(k * scrollX / (cellWidth + separatorWidth) + 0.99f).toInt()
            lastVisibleCell = min(cellsPerPage + touchCell, cellCount - 1)
            firstVisibleCell = max(touchCell - cellsPerPage, 0)
            if (reverse) {
                reverseFirstVisibleCell = firstVisibleCell
                firstVisibleCell = lastVisibleCell.also { lastVisibleCell = firstVisibleCell } // swap
            }
        }
    }

    /**
     * A release without a drag only clears the start point. After a real drag it computes the
     * velocity and starts the ticker, so updateFling can coast and snap.
     */
    private fun handleDragEnd(event: PointerEvent?) {
        gestureTracker.onCancel()

        dragStartPoint = null

        if (!isDragged) {
            if (isDragEndEventEnabled) dragEndEvent.dispatch(null)
            return
        }
        isDragged = false
        isVerticalBlocked = false

        lastFrameTime = time.Clock.now()
        // Half a page length, the base for the minimum fling speed.
        val viewSize: Float = (cellsPerPage * (cellWidth + separatorWidth)) / 2
        val dragTime: Long = (time.Clock.now() - dragStartTime)

        isSnapping = false
        flingVelocity = 0f
        // Only drags longer than flingThreshold fling. A nonzero speed below maxSpeed is raised to
        // it with its sign kept. Example: cellsPerPage 3, step 110, density 2 give viewSize 165
        // and maxSpeed 2.5*165/322/2 ≈ 0.64.
        if (dragTime > flingThreshold) {
            flingVelocity = gestureTracker.calculateVelocity()
            val maxSpeed = ((MAX_ACCELERATION * viewSize) / 322f) / Device.density

            if (abs(flingVelocity) < maxSpeed && abs(flingVelocity) > 0.001) {
                flingVelocity = maxSpeed * (if (flingVelocity > 0) 1 else -1)
            }
        }
        ticker.start() // start scrolling or snapping
    }

    /**
     * One animation step. With no explicit target it chooses the nearer of two snap points, then
     * adds acceleration proportional to the remaining distance to the velocity. It advances
     * scrollX by velocity*density*deltaTime and finishes once x reaches or passes the end point.
     */
    private fun updateFling() {
        val reverse = isRightToLeft && Localizer.isRtl
        val k = if (reverse) 1 else -1

        val now = time.Clock.now()
        val deltaTime = now - lastFrameTime
        lastFrameTime = now
        var x = scrollX
        var finalPoint = targetScrollX
        var isSnap = false
        // Local flag, true when there is no explicit target; it is separate from the isDragged
        // property.
        val isDragged = finalPoint.isNaN()
        // Content that fits the view always settles at 0.
        val smallList = getMinScroll() >= 0
        if (smallList) finalPoint = 0f
        val startPoint = finalPoint
        var maxPoint = Float.NaN
        var minPoint = Float.NaN

        if (isDragged && !smallList) {
            // In normal layout finalPoint brings lastVisibleCell to the start, clamped to the min
            // scroll, and maxPoint does the same for firstVisibleCell. With cells 1..5, step 110
            // and a min scroll below -550, the points are -550 and -110, and scrollX -200 snaps to
            // -110 as it is nearer.
            finalPoint = max(-lastVisibleCell * (cellWidth + separatorWidth), getMinScroll()) // snap to left max
            maxPoint = -max(firstVisibleCell * (cellWidth + separatorWidth), 0f) // snap to right max
            if (reverse) { // flip min/max
                finalPoint = lastVisibleCell * (cellWidth + separatorWidth)
                maxPoint = min(firstVisibleCell * (cellWidth + separatorWidth), -getMinScroll())
            }
            minPoint = finalPoint

            if (finalPoint.isNaN() || abs(x - maxPoint) < abs(x - finalPoint)) {
                isSnap = true
                finalPoint = maxPoint
            }

            // snap point calculation is finished

        }

        val distance = finalPoint - x

        // check for rubber band transition parameters
        if (smallList ||
            isSnap && ((!reverse && firstVisibleCell == 0) || (reverse && firstVisibleCell == cellCount - 1)) && distance < 0 ||
            !isSnap && ((!reverse && lastVisibleCell == cellCount - 1) || (reverse && lastVisibleCell == 0)) && distance > 0
        ) {
            // isSnapping is set when the list fits, or when the chosen snap heads past the first
            // or last cell's end. It keeps the spring running even when isScrollEnabled is false.
            isSnapping = true
        }


        // update acceleration and velocity
        if (isDragged && (!isSnapping) && !isScrollEnabled) {
            flingVelocity *= 0.9f
            if (abs(flingVelocity) < 0.0001) flingVelocity = 0f
        } else {
            // 100 away at density 2 gives 100*4e-5/2 = 0.002, multiplied by the frame time and
            // added to the velocity.
            acceleration = distance * 4e-5f / Device.density

            flingVelocity += acceleration * deltaTime
        }
        val delta = flingVelocity * Device.density * deltaTime

        var isActionComplete = false

        if (flingVelocity == 0f && acceleration == 0f) isActionComplete = true

        // without a snap target the end point follows the fling direction, otherwise it stays NaN
        val endPoint = if (!startPoint.isNaN()) {
            startPoint
        } else {
            if (!minPoint.isNaN() && flingVelocity < 0) {
                minPoint
            } else if (!maxPoint.isNaN() && flingVelocity > 0) {
                maxPoint
            } else {
                startPoint
            }
        }

        x += delta
        scrollX = x

        // The end test follows the step direction, so reaching or overshooting the end point
        // either way finishes the motion and pins x there; a NaN end point never matches.
        if (if (delta >= 0) x >= endPoint else x <= endPoint) {
            isActionComplete = true
            x = endPoint
        }

        if (isActionComplete) {
            isSnapping = false
            ticker.stop()
            scrollX = x
            acceleration = 0f
            flingVelocity = 0f

            // After a drag, or after scrollToCell with one cell per page, selectedIndex is
            // recomputed with the same round-up as touchCell; setting it also realigns through
            // alignToCell.
            if ((cellsPerPage == 1 && pendingCell != -1) || targetScrollX.isNaN()) {
                val cell = floor(k * x / (cellWidth + separatorWidth) + 0.99).toInt()
                if (selectedIndex != cell) {
                    selectedIndex = cell
                }
            }

            pendingCell = -1
            targetScrollX = Float.NaN
            settleEvent.dispatch(null)
        }
    }

    /*
         Scroll content so that table cell starts at 0 coordinate
     */

    fun alignToCell() {
        // Clamps the index to [0, cellCount - cellsPerPage] and sets scrollX = op*index*step +
        // scrollBase. For example, index 2 with step 110 gives -220 + scrollBase in normal layout.
        val reverse = isRightToLeft && Localizer.isRtl
        val op = if (reverse) 1 else -1
        if (isScrollEnabled) {
            var startCell = selectedIndex.toFloat()
            if (startCell <= 0f) {
                startCell = 0f
                scrollBase = 0f
            } else if (startCell >= cellCount - cellsPerPage) {
                startCell = (cellCount - cellsPerPage).toFloat()
                scrollBase = edgeWidth
            }
            val r = max(0f, startCell * (cellWidth + separatorWidth))
            scrollX = op * r + scrollBase
        }
    }

    fun getCellVisibility(cellIndex: Float): Float {
        /*
            Check if certain cell is visible
            Returns:
                 0 - visible, -1 - clipped left, +1 clipped right
         */
        val reverse = isRightToLeft && Localizer.isRtl
        val viewWidth = getViewLength()
        // An index of -1 is logged and reported as visible.
        if (cellIndex == -1f) {
            Log.error(IllegalStateException("isCellInsideView(), cellIndex is -1"))
            return 0f
        }
        // Uses the same cell position as scrollToCell, but without the margin.
        var x = scrollX + cellIndex * (cellWidth + separatorWidth)
        if (reverse) {
            x = scrollX + viewWidth - (cellIndex + 1) * (cellWidth + separatorWidth)
        }

        if (x < 0) {
            return -1f
        } else if (x + cellWidth > viewWidth) {
            return 1f
        }
        return 0f
    }


    // Mouse/touch support
    private var motionSource: DisplayObjectContainer? = null
    /**
     * A cancel ends the drag, and events are ignored while the source is hidden. A second pointer
     * (actionIndex above 1) before a drag begins abandons the gesture, and only the first
     * pointer's down starts one.
     */
    private val motionListener = object : EventListener<Any?> {
        override fun onEvent(event: Any?) {
            val e = event as PointerEvent

            if (e.isCancelAction) {
                handleDragEnd(e)
                return
            }

            val src = checkNotNull(motionSource)
            if (!src.isVisible) return

            e.preventDefault = isEnabled
            if ((e.isDownAction || e.isMoveAction) && e.actionIndex > 1 && !isDragged) {
                dragStartPoint = null
                return
            }
            if (e.isDownAction) {
                if (e.actionIndex == 1) {
                    handleDragStart(e)
                }
            } else if (e.isMoveAction) {
                handleDragMove(e)
            } else if (e.isUpAction) {
                handleDragEnd(e)
            }
        }
    }

    /**
     * Each tick advances the animation and asks the stage's renderer, if there is one, to redraw.
     */
    private val frameListener = object : EventListener<Any?> {
        override fun onEvent(event: Any?) {
            updateFling()
            val thread: ThreadController? = Clock.threadController
            target.stage?.renderer?.requestRedraw()
        }
    }

    /**
     * The tick listener is added once here and removed only by dispose.
     */
    init {
        ticker.onTick.add(frameListener)
    }

    fun attach(ob: DisplayObjectContainer) {
        motionSource = ob
        ob.onMotion.add(motionListener)
    }

    /**
     * Removes the listener but keeps motionSource, so hasMotionListener reports false afterward.
     */
    fun detach() {
        val source = motionSource ?: return       // can be null
        source.onMotion.remove(motionListener)
    }

    fun dispose() {
        ticker.onTick.remove(frameListener)
        ticker.stop()
        detach()
        // Through its observer this also clears the stage's scroll lock.
        isDragged = false
    }

    companion object
}
