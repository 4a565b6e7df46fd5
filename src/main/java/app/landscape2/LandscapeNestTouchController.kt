/*
 * Turns stage pointer, pan and zoom events into landscape panning, zooming and time scrolling for
 * the nest view, and reports gesture phases through its signals. attach creates the inertia
 * scroller and detouch timer and registers the listeners, so it must run before any handler.
 * detach undoes that registration, and dispose detaches and stops further event handling. Raw
 * motion events go to the touch handlers by action code. A single-pointer drag there either locks
 * into a pan that shifts the moment controller's time, with an inertia fling on release, or into a
 * vertical scroll. Stage pan and zoom events move the landscape view instead.
 * landscapeScrollLocked is mirrored onto the stage's scrollLockedProperty, and scroll or zoom
 * activity switches the nest mode through setNestEnabled.
 */
package app.landscape2

import geometry.Point2
import logging.Log
import device.Device
import time.Clock
import time.Timer
import i18n.Localizer
import analytics.Analytics
import debug.DebugFlags
import yo.core.options.GeneralOptions
import yo.lib.mp.model.landscape.LandscapeTransform
import rs.core.formatStackTrace
import rs.core.log
import rs.core.event.BooleanSignal
import rs.core.event.Event
import rs.core.event.EventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.PointerEvent
import rs.lib.mp.pixi.RenderStage
import rs.lib.mp.pixi.ScrollEvent
import rs.lib.mp.pixi.ZoomEvent
import rs.lib.mp.ui.InertiaScroller

/**
 * Nest version of the touch controller
 */
@Suppress("PrivatePropertyName")
class LandscapeNestTouchController (private val nest: LandscapeView2) {
    val scrollLockStartEvent = BooleanSignal()
    val panEndEvent = BooleanSignal()
    val scrollStartEvent = BooleanSignal()
    val scrollMoveEvent = BooleanSignal()
    val scrollEndEvent = BooleanSignal()
    val modeChangedEvent = BooleanSignal()
    val idleEvent = BooleanSignal()
    val liveRequestEvent = BooleanSignal()
    val transformChangedEvent = BooleanSignal()

    /**
     * Cleared by setTouchEnabled. Only read when the nest mode turns off, where false also stops
     * the transform.
     */
    private var enabled = true
    private lateinit var inertiaScrollHelper: InertiaScroller
    /**
     * Set by the hit test in onTouchDown. A hit outside the nest view makes the rest of that touch
     * ignored.
     */
    private var hitObject: DisplayObject? = null
    private var ignoreTouch = false
    /**
     * Holds the value of getPointerType, which onTouchMove then passes to getPointerId to find the
     * pointer's index.
     */
    private var activePointerId = 0
    private var touchDown = false
    private var panLocked = false
    private var singleTouch = false
    var touchStart: Point2? = null
        private set
    private var touchPosition: Point2? = null
    private lateinit var detouchTimer: Timer
    /**
     * True when a new touch lands while the detouch timer from the previous touch is still
     * running. Moves are then skipped, and the release may request live mode.
     */
    private var detouchActive = false
    private var transformEnabled = false
    var verticalScrollStarted = false
        private set
    /**
     * Makes the next detouch tick be swallowed once, so a tick that follows a locked gesture fires
     * no idle event.
     */
    private var scrollBlocked = false
    private var landscapeScrollLocked = false
    private var idleTimer: Timer? = null
    /**
     * The user transform taken when the transform was enabled, which resetLandscape animates back
     * to.
     */
    private var savedTransform: LandscapeTransform? = null
    private var pendingUpdate = false

    /**
     * Indicates that input scroll operation is in progress.
     */
    var isScrollInProgress: Boolean = false
        private set

    /**
     * Indicates that a zoom gesture is in progress.
     */
    private var zoomLocked: Boolean = false
    var isNestEnabled: Boolean = false
        private set
    var isNestHorizontal: Boolean = false
        private set
    private var disposed = false
    val isDisposed: Boolean
        get() {
            return disposed
        }
    private var attached = false

    private val motionListener = object : EventListener<PointerEvent> {
        override fun onEvent(e: PointerEvent) {
            // Events already consumed by another listener, or arriving after dispose, are not
            // handled.
            if (isDisposed || e.isConsumed) return

            // Reading the action may throw IllegalArgumentException. The event is then logged and
            // given -1, which matches no branch.
            val type: Int = try {
                e.action
            } catch (t: IllegalArgumentException) {
                Log.putString("e", e.toString())
                Log.error(t)
                -1
            }
            when (type) {
                0 -> onTouchDown(e)
                1 -> {
                    onTouchEnd(e)
                }
                3 -> {
                    onTouchUp()
                }
                2 -> onTouchMove(e)
                5 -> onTouchOther(e)
                6 -> onPointerChanged(e)
            }
        }
    }

    private val inertiaListener = object : EventListener<InertiaScroller.InertiaEvent> {
        override fun onEvent(e: InertiaScroller.InertiaEvent) {
            onScrollDelta(e.velocity)
        }
    }

    private val panListener = object : EventListener<ScrollEvent> {
        override fun onEvent(e: ScrollEvent) {
            // Panning is skipped while the stage scroll lock is held, and for single-pointer
            // events aimed at a target other than the stage.
            if (stage.eventDispatcher.scrollLockedProperty.value || e.motionEvent.pointerCount == 1 && stage.eventDispatcher.currentTarget != stage) return

            if (isDisposed) return
            // A modifiers value of 2 ends the scroll in progress without panning.
            if (e.modifiers == 2) {
                setScrollInProgress(false)
                return
            }

            // Multi-pointer pans, a horizontal nest or an enabled transform start the scroll in
            // progress, which in turn enables nest mode.
            if (e.motionEvent.pointerCount > 1 || isNestHorizontal || isTransformEnabled) {
                if (!isScrollInProgress) setScrollInProgress(true)
            }
            if (!isScrollInProgress) return

            if (verticalScrollStarted || panLocked) return
            if (touchStart != null) {
                clearScrollState()
            }
            // Deltas are negated so the content follows the pointer.
            panLandscape(-e.deltaX, -e.deltaY)
        }
    }

    private val zoomListener = object : EventListener<ZoomEvent> {
        override fun onEvent(e: ZoomEvent) {
            if (isDisposed || stage.eventDispatcher.scrollLockedProperty.value) return
            // State 1 starts the zoom lock and state 2 releases it. Either change refreshes nest
            // mode even if the zoom below is skipped.
            when (e.state) {
                1 -> setZoomLocked(true)
                2 -> setZoomLocked(false)
            }

            if (verticalScrollStarted || panLocked) return
            if (touchStart != null) {
                clearScrollState()
            }
            // The factor for one event is limited to 0.9–1.1. For example, 1.3 becomes 1.1 and 0.5
            // becomes 0.9.
            val scale = clampScale(e.scale)
            var focusX = e.focusX
            var focusY = e.focusY
            val frame = landscape.getScene().mainChild
            if (frame != null) {
                // a zoom focused above the horizon is centered at the bottom of the landscape
                if (focusY < frame.y + landscapeInfo.getHorizonY() * frame.scale) {
                    focusX = landscape.viewportWidth / 2f
                    focusY = landscape.getEffectiveHeight().toFloat()
                }
            }
            zoomLandscape(scale, focusX, focusY)
        }
    }

    /**
     * Limits a per-event zoom factor so one event changes the scale by at most 10%.
     */
    private fun clampScale(scale: Float): Float {
        if (scale < 0.9f) return 0.9f
        if (scale > 1.1f) return 1.1f
        return scale
    }

    private fun panLandscape(dx: Float, dy: Float) {
        val landscape = checkNotNull(nest.landscape)
        val landscapeInfo = landscape.landscapeView
        // No pan happens until the view has cached its default transform.
        if (landscapeInfo.getCachedDefaultTransform() == null) return
        landscapeInfo.panBy(dx, dy)
    }

    private fun zoomLandscape(scale: Float, centerX: Float, centerY: Float) {
        val landscapeInfo = landscapeInfo
        if (landscapeInfo.getCachedDefaultTransform() == null) return

        // The factor multiplies the current scale. For example, an active scale of 2.0 and a
        // factor of 1.1 zoom to 2.2.
        val scale1 = landscapeInfo.getActiveScale() * scale
        landscapeInfo.zoomAt(scale1, centerX, centerY)
    }

    private fun requestLiveMode() {
        if (ignoreTouch) return
        val e = Event("liveRequest")
        // A listener that sets consumed keeps the moment controller from going live.
        liveRequestEvent.dispatch(e)
        if (!e.consumed) {
            nest.context.momentController.goLive()
        }
    }

    private fun fireDetouch() {
        val e = Event("idle")
        idleEvent.dispatch(e)
    }

    private val isScrolling: Boolean
        get() = panLocked || verticalScrollStarted

    val isTransformEnabled: Boolean
        get() = transformEnabled

    private fun onDisposed() {

    }

    private fun markPending() {
        if (disposed) return
        pendingUpdate = true
    }

    private val detouchListener = object : EventListener<Timer> {
        override fun onEvent(e: Timer) {
            // A tick that follows a blocked touch only clears the flag. Otherwise an idle event
            // fires if no finger is down.
            if (scrollBlocked) {
                scrollBlocked = false
                return
            }
            if (!touchDown) fireDetouch()
        }
    }

    private val idleListener = object : EventListener<Timer> {
        override fun onEvent(e: Timer) {
            // Runs once the idle timer expires after the last nest mode change, and turns the
            // transform off.
            setTransformEnabled(false)
        }
    }

    private fun onTouchUp() {
        // clearScrollState also dispatches the pan and scroll end signals before the flags are
        // reset below.
        if (touchStart != null) {
            clearScrollState()
        }
        touchStart = null
        touchDown = false
        if (verticalScrollStarted || panLocked) {
            verticalScrollStarted = false
            panLocked = false
            setLandscapeScrollLocked(false)
        }
        // When the touch is not ignored, the inertia scroller gets the release.
        if (ignoreTouch) return
        inertiaScrollHelper.onUp()
    }

    private fun onTouchDown(e: PointerEvent) {
        // Only a first single-pointer down starts tracking.
        if (e.pointerCount != 1) return

        touchDown = true
        ignoreTouch = false
        val i = e.action
        val x = e.getPointerX(i)
        val y = e.getPointerY(i)
        activePointerId = e.getPointerType(0)
        touchPosition = Point2(x, y)
        touchStart = touchPosition
        inertiaScrollHelper.stop()
        // With no gesture lock, a running detouch timer means this touch follows the previous one
        // within Device.idleTimeoutMs. After a locked gesture, the next tick is blocked instead.
        if (!detouchActive && !panLocked && !verticalScrollStarted) {
            detouchActive = detouchTimer.isRunning
        } else {
            scrollBlocked = true
            detouchActive = false
        }
        inertiaScrollHelper.onDown(e)
        if (detouchActive) resumeInertia()
        // Restarted on every down, so the detouch window counts from the latest touch.
        detouchTimer.start()

        hitObject = stage.eventDispatcher.hitTest(x, y)
        // A touch that hits an object outside the nest is ignored until the next down.
        if (hitObject != null && !DisplayUtil.isDescendantOf(nest, hitObject!!)) {
            touchStart = null
            ignoreTouch = true
            return
        }
        touchStart = Point2(x, y)
    }

    private fun onTouchMove(e: PointerEvent) {
        if (ignoreTouch) {
            return
        }
        if (detouchActive) {
            return
        }
        var xx = 0f
        var yy = 0f
        // An index of -1 means the tracked pointer is not part of this event.
        val pointerIndex =e.getPointerId(activePointerId)
        if (pointerIndex == -1) {
            return
        }
        if (pointerIndex >= e.pointerCount) {
            val t = IllegalStateException("unexpected pointer index")
            val i = Log
            i.putInt("index", pointerIndex)
            i.putInt("pointerCount", e.pointerCount)
            i.putInt("activePointerId", activePointerId)
            i.error(t)
            return
        }
        try {
            xx = e.getPointerX(pointerIndex)
            yy = e.getPointerY(pointerIndex)
        } catch (exception: Exception) {
            if (DebugFlags.isVerbose) throw RuntimeException("\n    2, unexpected pointer index, index=${pointerIndex}, pointerCount=${e.pointerCount}, e2...\n    ${exception.formatStackTrace()}\n    ".trimIndent())
            return
        }
        // Only a single pointer of type 0 starts a gesture, but a gesture that is already locked
        // keeps receiving moves.
        singleTouch = e.pointerCount == 1 && e.getPointerType(0) == 0
        if (singleTouch || panLocked || verticalScrollStarted) {
            handleTouchMove(e, xx, yy)
        }
        // Updated after handleTouchMove, so that method still sees the previous position for
        // incremental pans.
        touchPosition = Point2(xx, yy)
    }



    private fun onTouchOther(e: PointerEvent) {}

    private fun onPointerChanged(e: PointerEvent) {
        if (ignoreTouch) return
        val actionIndex = e.actionIndex
        val touchStart = touchStart
        if (touchStart != null) {
            val pointerId = e.getPointerType(actionIndex)
            // When the tracked pointer changes, tracking moves to the other pointer and touchStart
            // moves with it, so the next delta does not jump.
            if (activePointerId == pointerId && e.pointerCount != 0) {
                // continue with the other pointer
                val index = if (actionIndex == 0) 1 else 0
                touchStart.values[0] = e.getPointerX(index)
                touchStart.values[1] = e.getPointerY(index)
                activePointerId = e.getPointerType(index)
            }
        }
    }

    private fun onTouchEnd(e: PointerEvent) {
        if (ignoreTouch) return
        // Pending inertia is cancelled first. A pan lock then flings it again below, carrying the
        // time scroll past the release.
        inertiaScrollHelper.onCancel()
        if (isScrollInProgress) {
            // Ending a scroll or zoom lets the event keep propagating.
            e.isPropagating = true
            setScrollInProgress(false)
        }
        touchDown = false
        if (zoomLocked) e.isPropagating = true
        touchStart = null
        val wasPanLocked = panLocked
        if (wasPanLocked) {
            inertiaScrollHelper.fling()
            panLocked = false
        }
        val wasVerticalScroll = verticalScrollStarted
        if (wasVerticalScroll) {
            verticalScrollStarted = false
        }
        if (wasPanLocked || wasVerticalScroll) {
            log("NestTouchController, before isScrollLocked=false")
            setLandscapeScrollLocked(false)
        }
        // A release during the detouch window while its timer still runs stops the timer and asks
        // for live mode.
        if (detouchActive) {
            if (detouchTimer.isRunning) {
                detouchTimer.stop()
                requestLiveMode()
            }
            detouchActive = false
        }
        touchStart = null
        if (wasPanLocked) {
            panEndEvent.dispatch(null)
            Analytics.logEvent("time_swipe", null)
        }
        if (wasVerticalScroll) {
            verticalScrollStarted = false
            scrollEndEvent.dispatch(null)
        }
    }

    private fun onScrollDelta(velocity: Float) {
        if (ignoreTouch) return
        // In right-to-left locales the direction is reversed.
        val dy = if (Localizer.isRtl) -velocity else velocity
        scrollTime(dy)
        // Flushes the stage's thread controller right after the time change.
        stage.threadController.flush()
    }

    private fun handleTouchMove(e: PointerEvent, x: Float, y: Float) {
        var scrollStarted = false
        var scrollInterrupted = false
        val touchStart = touchStart
        var d = 0.0f
        var dy = 0.0f
        if (touchStart != null) {
            // d and dy are measured from touchStart, which follows the pointer horizontally while
            // panning, so d is the change since the last move.
            d = x - touchStart.values[0]
            dy = y - touchStart.values[1]
            // In horizontal or transform mode, a locked gesture pans the landscape by the step
            // since the last move instead of scrolling time.
            if ((isNestHorizontal || isTransformEnabled) && isScrolling) {
                setScrollInProgress(true)
                val touchPosition = checkNotNull(touchPosition)
                panLandscape(x - touchPosition.values[0], y - touchPosition.values[1])
                return
            }
            // The pan or vertical scroll locks once per gesture, and vertical scroll starts only
            // for a downward drag beyond Device.touchSlop.
            if (!isNestHorizontal && !panLocked && !verticalScrollStarted) {
                // The pan locks only while the pointer is pressed. The vertical scroll starts when
                // dy exceeds Device.touchSlop, and both lock the stage scroll and stop the detouch
                // timer.
                panLocked = e.isPressed
                scrollInterrupted = dy > Device.touchSlop
                verticalScrollStarted = scrollInterrupted
                if (panLocked || verticalScrollStarted) {
                    scrollStarted = panLocked
                    log("NestTouchController, before isScrollLocked=true")
                    setLandscapeScrollLocked(true)
                    detouchTimer.stop()
                }
            }
            if (isTransformEnabled) return
            if (panLocked) {
                // Resetting x makes each move add only its own step to the time scroll.
                touchStart.values[0] = x
                onScrollDelta(d)
                inertiaScrollHelper.onMove(e)
            }
        }
        // Signals are dispatched only after all state changes above are done.
        val b = verticalScrollStarted
        if (touchStart != null) {
            if (scrollStarted) {
                scrollLockStartEvent.dispatch(null)
            }
            if (scrollInterrupted) {
                scrollStartEvent.dispatch(null)
            }
            if (b) {
                scrollMoveEvent.dispatch(e)
            }
        }
    }

    private fun setScrollInProgress(value: Boolean) {
        if (isScrollInProgress == value) return
        isScrollInProgress = value
        // Nest mode stays on while a scroll or a zoom is in progress.
        refreshScrollLock()
    }

    private fun setLandscapeScrollLocked(v: Boolean) {
        if (landscapeScrollLocked == v) return
        landscapeScrollLocked = v
        log("LandscapeNestTouchController, before isScrollLocked=$v")
        // The stage's shared lock is written only when the value changes.
        stage.eventDispatcher.scrollLockedProperty.value = v
    }

    private fun setZoomLocked(value: Boolean) {
        if (zoomLocked == value) return
        zoomLocked = value
        refreshScrollLock()
    }

    private fun scrollTime(dy: Float) {
        val c = nest.context.momentController
        val m = c.moment
        // Each scroll scale unit of delta moves the time by 5 hours (18,000,000 ms). For example,
        // a delta of half of Device.scrollScale shifts the time by 9,000,000 ms.
        val t = (dy / Device.scrollScale * (3600000L * 5f).toLong()).toLong()
        var newTime: Long = m.localTime + t
        val startOfDay = m.date()
        // Fires when the new time is more than 2 hours past m.date().
        if (newTime - startOfDay > 2 * 60 * 60 * 1000) {
            // store the moment of such a scroll, at most once a day
            app.thread.Clock.mainThread.post {
                val now = Clock.now()
                // lastNotifyTime moves to now only when more than 24 hours have passed since it
                // was last set.
                if (now - GeneralOptions.lastNotifyTime > 24 * 3600 * 1000) {
                    GeneralOptions.lastNotifyTime = now
                }
            }
        }
        c.instantLocalTimeMs = newTime
    }

    private fun clearScrollState() {
        touchStart = null
        touchDown = false
        // panEndEvent is dispatched here, and again below if a pan was locked.
        panEndEvent.dispatch(null)
        if (verticalScrollStarted || panLocked) {
            setLandscapeScrollLocked(false)
        }
        if (verticalScrollStarted) {
            verticalScrollStarted = false
            scrollEndEvent.dispatch(null)
        }
        if (panLocked) {
            panLocked = false
            panEndEvent.dispatch(null)
        }
    }

    private fun refreshScrollLock() {
        setNestEnabled(isScrollInProgress || zoomLocked)
    }

    fun setNestEnabled(value: Boolean) {
        if (isNestEnabled == value) return
        isNestEnabled = value
        var idleTimer = this.idleTimer
        if (idleTimer == null) {
            // Created on first use. Each nest mode change restarts it, so the transform turns off
            // 10 seconds after the last change.
            idleTimer = Timer(10 * 1000L, 1)
            idleTimer.onTick.add(idleListener)
            this.idleTimer = idleTimer
        }
        idleTimer.start()
        setTransformEnabled(true)
        if (!value) {
            // When nest mode turns off, the current transform is applied if the nest is in
            // "manifest" mode or loaded. The transform is also stopped if touch input is disabled.
            if (nest.getMode() == "manifest" || nest.isLoaded()) nest.applyCurrentTransform()
            if (!enabled) stopTransform()
        }
        modeChangedEvent.dispatch(null)
    }

    /** Touch input moves the landscape only while enabled. */
    fun setTouchEnabled(value: Boolean) {
        enabled = value
    }

    fun setNestHorizontalFlag(value: Boolean) {
        isNestHorizontal = value
    }

    fun setTransformEnabled(value: Boolean) {
        if (transformEnabled == value) return
        transformEnabled = value
        // Enabling stores a LandscapeTransform made from the current user transform. Disabling
        // clears it, so resetLandscape has a target only while the transform is enabled.
        savedTransform = if (value) landscapeInfo.getUserTransform()?.let { LandscapeTransform(it) } else null
        transformChangedEvent.dispatch(null)
    }

    fun resumeInertia() {
        inertiaScrollHelper.stop()
    }

    fun detach() {
        // Throws if the controller is not attached.
        check(attached)
        attached = false
        inertiaScrollHelper.changeEvent.remove(inertiaListener)
        inertiaScrollHelper.start()
        stage.rsEvents.remove(panListener)
        stage.glEvents.remove(zoomListener)
        stage.onMotion.remove(motionListener)
        detouchTimer.stop()
        val idleTimer = idleTimer
        if (idleTimer != null) {
            idleTimer.onTick.remove(idleListener)
            if (idleTimer.isRunning) idleTimer.stop()
            // Cleared so the next nest mode change creates a new idle timer.
            this.idleTimer = null
        }
    }

    fun dispose() {
        if (attached) detach()
        // Set after detaching, so the listeners' isDisposed checks stop any later handling.
        disposed = true
        app.thread.Clock.mainThread.post { onDisposed() }
    }

    fun stopTransform() {
        val idleTimer = idleTimer
        idleTimer?.stop()
        setTransformEnabled(false)
    }

    fun attach() {
        // Throws if already attached. Each attach creates a new inertia scroller and detouch
        // timer.
        check(!attached)
        attached = true
        inertiaScrollHelper = InertiaScroller()
        inertiaScrollHelper.changeEvent.add(inertiaListener)
        detouchTimer = Timer(Device.idleTimeoutMs, 1)
        detouchTimer.onTick.add(detouchListener)
        stage.onMotion.add(motionListener)
        stage.rsEvents.add(panListener)
        stage.glEvents.add(zoomListener)
        // pendingUpdate is set on the main thread, unless the controller is disposed by then.
        app.thread.Clock.mainThread.post(::markPending)
    }

    fun resetLandscape() {
        val idleTimer = idleTimer
        if (idleTimer != null) {
            idleTimer.stop()
        }
        // Stops the idle timer, animates the view back to the transform saved when the transform
        // was enabled, then turns the transform off.
        nest.landscape.landscapeView.animateTransform(savedTransform) { }
        setTransformEnabled(false)
    }

    val landscape: Landscape
        get() = nest.landscape

    val landscapeInfo: LandscapeView
        get() = landscape.landscapeView

    val stage: RenderStage
        get() = nest.context.stage

    companion object

    /** A double tap on the landscape; a listener that sets consumed keeps it from the landscape's own handling. */
    val onDoubleTap = rs.core.event.Signal<Event>()
}
