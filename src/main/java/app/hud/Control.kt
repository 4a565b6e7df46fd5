/*
 * Base display container for HUD controls that resolves its size from measured, bounded or
 * explicit values, defers layout through the stage's touch system, and manages focus, key and
 * motion listeners while attached to a stage. Size changes flow through updateSize, which
 * invalidates and dispatches sizeSignal. invalidate queues the control with the stage, and
 * validateNow later runs updateLayout, then onUpdate, then doLayout before clearing the pending
 * flags. The first attach runs init once, which lets the root screen registry style the control
 * before doInit and initSignal. Alpha fades reuse one tween, whose listener hides the control once
 * it reaches zero alpha.
 */
package app.hud

import animation.Animation2
import animation.AnimationListener
import animation.Tween
import animation.TweenConfigFactory
import runtime.ValueWrapper
import i18n.Localizer
import math.FloatCompare
import rs.core.event.BooleanSignal
import rs.core.severe
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.RenderStage
import rs.lib.mp.pixi.RsKeyEvent
import rs.lib.mp.pixi.RsMotionEvent
import rs.lib.mp.pixi.Shape
import time.units.DelegateFactory
import tween.TweenFactory
import kotlin.math.max
import kotlin.math.min

open class Control : DisplayObjectContainer(), Shape {
    /**
     * Set by invalidateLayout and read as contentInvalid; cleared only after validateNow has run
     * runValidation.
     */
    @JvmField protected var pendingLayout = false
    /**
     * Set by markForUpdate after a notified size change and read as sizeInvalid; cleared together
     * with pendingLayout.
     */
    @JvmField protected var pendingUpdate = false
    /**
     * Whether the focus manager should treat this control as focusable; applied in setFocusEnabled
     * and again on each stage attach.
     */
    private var focusEnabled = false
    /**
     * Records whether onKey is currently on the stage's resizeEvents, so that adds and removes
     * stay paired.
     */
    private var focusRegistered = false

    private var animationTarget = 0f
    /**
     * Created on first use by animateAlpha and reused afterwards; doDispose cancels, disposes and
     * clears it.
     */
    private var tween: Tween? = null

    private var highlighted = false

    open val styleName: String? = null
    @JvmField var mirrored = false
    /**
     * Resolved width after explicit override or clamping; the width getter returns it.
     */
    @JvmField var currentWidth = 0f
    @JvmField protected var currentHeight = 0f
    /**
     * Extent of the content; hitTest widens the hit area to it when it exceeds width or height.
     */
    @JvmField var contentWidth = 0f
    @JvmField var contentHeight = 0f
    private var offsetX = 0f
    private var borderWidth = 0f
    private var consumeMotion = false
    private var initialized = false
    val sizeSignal = BooleanSignal()
    val highlightSignal = BooleanSignal()
    @JvmField var initSignal = BooleanSignal()
    /**
     * NaN means no explicit width, so updateSize clamps the measured width instead; any other
     * value overrides minWidth and maxWidth.
     */
    @JvmField var explicitWidth = Float.NaN
    @JvmField protected var explicitHeight = Float.NaN
    @JvmField var tint = 0xFFFFFF
    /** When false, sizes measured from content (updateSize without notify) are ignored. */
    var autoSize = true

    /**
     * Setting any of these four bounds calls a companion callback that invalidates the control; a
     * bound only matters while the matching explicit size is NaN.
     */
    var minWidth by DelegateFactory.observable(0f) { invalidateOnMinWidth(this, it) }
    var minHeight by DelegateFactory.observable(0f) { invalidateOnMinHeight(this, it) }
    var maxWidth by DelegateFactory.observable(Int.MAX_VALUE.toFloat()) { invalidateOnMaxWidth(this, it) }
    protected open val maxHeight: Float by DelegateFactory.observable(Int.MAX_VALUE.toFloat()) { invalidateOnMaxHeight(this, it) }

    /**
     * Payload for sizeSignal dispatches, built lazily on the first size change.
     */
    private val eventSource by lazy { createControlScope(this) }

    private val controlScope by lazy { createMotionScope(this) }

    /**
     * Exposes width as a ValueWrapper; set accepts any Number and goes through the width setter,
     * so the value becomes explicit.
     */
    private val widthProperty = object : ValueWrapper<Any?> {

        fun applyWidth(value: Float) {
            this@Control.width = value
        }

        override fun set(value: Any?) {
            applyWidth((value as Number).toFloat())
        }

        override fun get(): Float {
            return this@Control.width
        }
    }

    private val heightProperty = object : ValueWrapper<Any?> {

        fun applyHeight(value: Float) {
            height = value
        }

        override fun set(value: Any?) {
            applyHeight((value as Number).toFloat())
        }

        override fun get(): Float {
            return height
        }
    }

    /**
     * Construction only succeeds on the thread threadController owns; init repeats the same check.
     */
    init {
        if (!threadController.isOnThread) {
            throw RuntimeException("RsControl was created on the main thread")
        }
    }

    /**
     * Flags the size as changed for the next layout pass and requests validation.
     */
    private fun markForUpdate() {
        pendingUpdate = true
        invalidate()
    }

    private fun onKey(e: RsKeyEvent) {
        val keyCode = e.keyCode
        val modifiers = e.modifiers
        var thisIsMe = false
        // Only one of these four key codes without modifiers goes to onKeyPress; every other
        // key event goes to onOtherKey.
        if (modifiers == 0 && (keyCode == 23 || keyCode == 66 || keyCode == 96 || keyCode == 107)) {
            thisIsMe = true
        }
        if (thisIsMe) {
            onKeyPress(e)
        } else {
            onOtherKey(e)
        }
    }

    /**
     * Sets preventDefault from isMotionAllowed, which by default returns the flag given to
     * setMotionAllowed; a null event throws.
     */
    private fun handleMotion(e: RsMotionEvent?) {
        checkNotNull(e)
        e.preventDefault = isMotionAllowed(e)
    }

    // Hides the control once a fade to zero alpha has finished without being cancelled
    private val animationListener = object : AnimationListener {
        // A cancel sets this so that the end callback that follows skips hiding; that callback
        // resets it for the next run.
        private var cancelled = false
        override fun onAnimationCancel(animation: Animation2) {
            cancelled = true
        }

        override fun onAnimationEnd(animation: Animation2) {
            if (cancelled) {
                cancelled = false
                return
            }
            if (FloatCompare.approxEquals(alpha, 0f)) {
                isVisible = false
            }
        }
    }

    protected open fun isMotionAllowed(e: RsMotionEvent): Boolean {
        return consumeMotion
    }

    /**
     * Keeps onKey registered on the stage exactly while the control is highlighted. Off-stage this
     * does nothing, and doStageAdded calls it again on attach.
     */
    private fun updateFocusRegistration() {
        val stage = this.stage ?: return
        val shouldFocus = isHighlighted()
        if (focusRegistered != shouldFocus) {
            focusRegistered = shouldFocus
            if (shouldFocus) {
                stage.resizeEvents.add(::onKey)
            } else {
                stage.resizeEvents.remove(::onKey)
            }
        }
    }

    protected open fun onKeyPress(e: RsKeyEvent) {

    }

    protected open fun onOtherKey(e: RsKeyEvent) {

    }

    protected open fun onUpdate() {
        doLayout()
    }

    /**
     * Keeps handleMotion on onMotion only while the control is interactive and on a stage; the
     * has() check turns repeated calls into no-ops.
     */
    private fun updateInteractiveListener() {
        val should = isInteractive && stage != null
        if (onMotion.has(::handleMotion) == should) return
        if (should) {
            onMotion.add(::handleMotion)
        } else {
            onMotion.remove(::handleMotion)
        }
    }

    fun validate() {
        validateNow()
    }

    /**
     * validateNow calls this before it clears the pending flags, so a layout can still read
     * sizeInvalid and contentInvalid.
     */
    protected fun runValidation() {
        updateLayout()
    }

    /**
     * Runs once per control; a second call logs and returns. It requires a current RenderStage
     * with a root screen, lets that registry apply a style handler, sets initialized before
     * doInit, and finally dispatches initSignal.
     */
    fun init() {
        if (!threadController.isOnThread) {
            throw RuntimeException("RsControl was created on the main thread")
        }
        if (initialized) {
            severe("RsControl.init() control is already initialized(), skipped, control=$this")
            return
        }
        val renderStage = checkNotNull(RenderStage.current())
        val registry = checkNotNull(renderStage.touchSystem.rootScreen)
        registry.dispatchHandler(this)
        initialized = true
        doInit()
        initSignal.dispatch(null)
    }

    /**
     * Clearing updateScheduled re-arms validateNow even while off-stage, but only an attached
     * control is queued with the touch system.
     */
    open fun invalidate() {
        updateScheduled = false
        if (stage == null) {
            return
        }
        threadController.checkThread()
        val stage = checkNotNull(this.stage)
        stage.touchSystem.scheduleValidation(this)
    }

    open fun invalidateLayout() {
        pendingLayout = true
        invalidate()
    }

    /**
     * Requires a stage; checkNotNull throws when the control is detached.
     */
    fun hasFocus(): Boolean {
        val stage = checkNotNull(this.stage)
        val focus = stage.touchSystem.focusManager
        val focused = focus.focusedControl
        return DisplayUtil.isDescendantOf(this, focused)
    }

    fun isFocusEnabled(): Boolean {
        return focusEnabled
    }

    open fun isHighlighted(): Boolean {
        return highlighted
    }

    /** The control's size changed since its last layout. */
    protected val sizeInvalid: Boolean get() = pendingUpdate

    /** The control's content changed since its last layout ([invalidateLayout]). */
    protected val contentInvalid: Boolean get() = pendingLayout

    /** Lays the content out again on the next validation. */
    fun redraw() = invalidateLayout()

    /** Lays out the content; run by [onUpdate] unless a control lays out there itself. */
    protected open fun doLayout() {
    }

    fun isInitialized(): Boolean {
        return initialized
    }

    protected open fun updateLayout() {
        onUpdate()
    }

    /**
     * Both values become explicit, so min and max bounds stop applying, and the change always
     * notifies.
     */
    override fun setSize(w: Float, h: Float) {
        explicitWidth = w
        explicitHeight = h
        updateSize(w = w, h = h, notify = true)
    }

    /**
     * Any change to the children invalidates the layout, as removeChild does too.
     */
    override fun addChild(child: DisplayObject) {
        super.addChild(child)
        invalidateLayout()
    }

    override fun doDispose() {
        tween?.apply {
            cancel()
            dispose()
            tween = null
        }
        super.doDispose()
    }

    protected open fun doInit() {

    }

    override fun doSetInteractive(value: Boolean) {
        super.doSetInteractive(value)
        updateInteractiveListener()
    }

    /**
     * The first attach initializes the control; every attach then requests validation and
     * re-applies the focusability, key and motion registrations that need a stage.
     */
    override fun doStageAdded() {
        if (!initialized) {
            init()
        }
        invalidate()
        if (focusEnabled) {
            val focusManager = checkNotNull(stage).touchSystem.focusManager
            focusManager.setControlFocusable(this, true)
        }
        updateFocusRegistration()
        updateInteractiveListener()
    }

    /**
     * Undoes each registration that depends on the stage, which must still be set while this runs.
     */
    override fun doStageRemoved() {
        val stage = checkNotNull(this.stage)
        if (focusRegistered) {
            stage.resizeEvents.remove(::onKey)
            focusRegistered = false
        }
        if (focusEnabled) {
            stage.touchSystem.focusManager.setControlFocusable(this, false)
        }
        if (onMotion.has(::handleMotion)) {
            onMotion.remove(::handleMotion)
        }
    }

    /**
     * Also retimes an existing tween; a tween created later receives the value when it is built.
     */
    fun setAnimationDuration(value: Long) {
        if (animationDuration != value) {
            animationDuration = value
            tween?.duration = value
        }
    }

    /**
     * Off-stage only the flag changes, and doStageAdded applies it to the focus manager on attach.
     */
    fun setFocusEnabled(value: Boolean) {
        if (focusEnabled != value) {
            focusEnabled = value
            if (stage == null) return
            val stage = checkNotNull(this.stage)
            stage.touchSystem.focusManager.setControlFocusable(this, value)
        }
    }

    /**
     * The setter records the value as explicit and resizes only when it differs, approximately,
     * from the previous explicit height; the getter returns the resolved height.
     */
    override var height: Float
        get() = currentHeight
        set(value) {
            if (FloatCompare.approxEquals(explicitHeight, value)) return
            explicitHeight = value
            updateSize(w = currentWidth, h = value, notify = true)
        }

    @JvmName("setHeightFn")
    fun setHeight(value: Float) {
        height = value
    }

    override var width: Float
        get() = currentWidth
        set(value) {
            if (FloatCompare.approxEquals(explicitWidth, value)) return
            explicitWidth = value
            updateSize(w = value, h = currentHeight, notify = true)
        }

    /**
     * Highlighting gives this control the focus manager's focus, and unhighlighting sets the
     * focused control to null rather than restoring an earlier one. The key listener then follows
     * through updateFocusRegistration.
     */
    open fun setHighlighted(value: Boolean) {
        if (highlighted == value) return
        highlighted = value
        highlightSignal.dispatch(value)
        val stage = this.stage
        if (stage != null) {
            val focus = stage.touchSystem.focusManager
            if (value) {
                focus.setFocusedControl(this)
            } else {
                focus.setFocusedControl(null)
            }
        }
        invalidateLayout()
        updateFocusRegistration()
    }

    /**
     * The area is centred on the control and grows to the content size. Example: width 100 and
     * contentWidth 140 give x1 = min(0, 50 - 70) = -20 and a span of 140, so without mirroring a
     * hit needs offsetX - 20 < x < 120 - borderWidth.
     */
    override fun hitTest(x: Float, y: Float): Boolean {
        val width = this.width
        val height = this.height
        val x1 = min(0f, 0f + width / 2 - contentWidth / 2)
        val y1 = min(0f, 0f + height / 2 - contentHeight / 2)
        val contentWidth = max(width, this.contentWidth)
        val contentHeight = max(height, this.contentHeight)

        if (super.hitTest(x, y)) return true
        // Mirrored controls extend to the left in right-to-left layouts
        if (mirrored && Localizer.isRtl) {
            return x < x1 - borderWidth && x > x1 - contentWidth + borderWidth && y > y1 && y < y1 + contentHeight
        }
        return x > offsetX + x1 && x < x1 + contentWidth - borderWidth && y > y1 && y < y1 + contentHeight
    }

    /**
     * Returns whether the resolved size changed. Explicit sizes win; otherwise the size is clamped
     * to the bounds, so with minWidth 50 and maxWidth 200 a measured w of 30 becomes 50. Without
     * notify no invalidation happens, but sizeSignal still fires on a change.
     */
    protected fun updateSize(w: Float, h: Float, notify: Boolean): Boolean {
        // Without autoSize, the control keeps the size it is given: measuring does not resize it.
        if (!autoSize && !notify) return false
        val width = if (!explicitWidth.isNaN()) explicitWidth else min(maxWidth, max(minWidth, w))
        val height = if (!explicitHeight.isNaN()) explicitHeight else min(maxHeight, max(minHeight, h))
        var sizeChanged = false
        if (currentWidth != width) {
            currentWidth = width
            sizeChanged = true
        }
        if (currentHeight != height) {
            currentHeight = height
            sizeChanged = true
        }
        if (sizeChanged) {
            if (notify) invalidate()
            if (notify) markForUpdate()
            sizeSignal.dispatch(eventSource)
        }
        return sizeChanged
    }

    /**
     * When TweenFactory returns null, no tween is stored and the call animates nothing.
     */
    fun animateAlpha(value: Float) {
        val runningTween = this.tween
        // A running tween is cancelled before retargeting; the same instance is then reused below.
        if (runningTween != null && runningTween.isRunning) {
            runningTween.cancel()
        }

        if (animationTarget != value) {
            animationTarget = value
        }
        // A target equal to the current alpha only stops any running tween.
        if (animationTarget == alpha) return
        // A hidden control is shown before the fade so that a fade-in from hidden is visible.
        if (!isVisible) {
            isVisible = true
        }
        var tween = this.tween
        if (tween == null) {
            val config = TweenConfigFactory.create()
            tween = TweenFactory.createTween(this)
            this.tween = tween
            if (tween != null) {
                tween.addListener(animationListener)
                tween.config = config
                tween.duration = animationDuration
            }
        }
        tween?.apply {
            target = value
            start()
        }
    }

    /**
     * Read only by hitTest, which insets the hit area's far edge by this amount.
     */
    fun setBorderWidth(value: Float) {
        borderWidth = value
    }

    /**
     * Read only by hitTest, which shifts the left edge of the hit area in non-mirrored layouts.
     */
    fun setOffsetX(value: Float) {
        offsetX = value
    }

    fun setMotionAllowed(value: Boolean) {
        consumeMotion = value
    }

    override fun removeChild(child: DisplayObject) {
        super.removeChild(child)
        invalidateLayout()
    }

    /**
     * Runs at most once per invalidate, because updateScheduled stays true from here until the
     * next invalidate; disposed controls never validate.
     */
    open fun validateNow() {
        threadController.checkThread()
        if (updateScheduled || isDisposed) return
        updateScheduled = true
        runValidation()
        pendingLayout = false
        pendingUpdate = false
    }

    /**
     * Only real changes reach the superclass.
     */
    override var isVisible: Boolean
        get() = super<DisplayObjectContainer>.isVisible
        set(value) {
            if (isVisible == value) return
            super.isVisible = value
        }

    /**
     * A change in the effective enabled state lays the content out again.
     */
    override var isWorldEnabled: Boolean
        get() = super<DisplayObjectContainer>.isWorldEnabled
        set(value) {
            if (super.isWorldEnabled == value) return
            super.isWorldEnabled = value
            invalidateLayout()
        }

    /** Whether the control itself takes pointer hits; its children still may when it does not. */
    var hittable = true

    override fun wantHitTest(): Boolean {
        return hittable
    }

    // true while the control is valid; invalidate() clears it until the next validateNow()
    private var updateScheduled = true
    /**
     * Given to the tween when animateAlpha creates it; setAnimationDuration updates both.
     */
    private var animationDuration = 500L

    /**
     * The bound callbacks ignore the new value and only invalidate the control.
     */
    companion object {
        private fun invalidateOnMinWidth(control: Control, value: Float) {
            control.invalidate()
        }

        private fun invalidateOnMinHeight(control: Control, value: Float) {
            control.invalidate()
        }

        private fun invalidateOnMaxWidth(control: Control, value: Float) {
            control.invalidate()
        }

        private fun invalidateOnMaxHeight(control: Control, value: Float) {
            control.invalidate()
        }

        /**
         * Both factories wrap the control in a new ControlScope.
         */
        private fun createControlScope(control: Control): ControlScope {
            return ControlScope(control)
        }

        private fun createMotionScope(control: Control): ControlScope {
            return ControlScope(control)
        }
    }
}
