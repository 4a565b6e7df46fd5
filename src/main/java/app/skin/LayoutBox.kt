/*
 * Display container that holds a width and height and redraws its content lazily. Size, clip and
 * visibility changes call invalidate, which marks the box unvalidated and, once it is on stage,
 * asks the stage projector to schedule it. validateNow later runs validateContent, which calls the
 * onContentInvalidated hook that subclasses override. Two derived flags flow down the tree:
 * on-stage visibility needs the box visible, on stage and under a visible LayoutBox parent, and
 * active also needs playing and an active parent, with each change pushed on to LayoutBox
 * children.
 */
package app.skin

import geometry.Rect2
import logging.Log
import math.FloatCompare
import rs.core.event.BooleanSignal
import rs.core.event.EventSignal
import rs.core.severe
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Shape
import debug.DebugFlags
import runtime.ValueWrapper

open class LayoutBox() : DisplayObjectContainer(), Shape {

    /**
     * Set by every effective size change and cleared only when content is redrawn while the box is
     * visible.
     */
    @JvmField
    protected var sizeDirty = false

    /**
     * Dispatched when the box size changes.
     */
    @JvmField
    var changeEvent = rs.core.event.BooleanSignal()

    /**
     * Dispatched in playing state changed.
     */
    @JvmField
    var playEvent = EventSignal()

    /**
     * Recomputed by updateActive; a change runs onActiveChanged and is then pushed to the
     * children.
     */
    private var active = false
    /**
     * Active control is visible on stage, playing, and its parent box (if any) is active too
     */
    protected val isActive: Boolean
        get() = active

    /**
     * Returns control's visibility on stage
     */
    open var isOnStageVisible: Boolean
        get() {
            return onStageVisible
        }
        /**
         * Setting goes through assignOnStageVisible, so the hook and the show-time invalidation
         * run on every change.
         */
        protected set(value) = assignOnStageVisible(value)

    /**
     * Dispatched when component has to render its content.
     */
    private val lazyEvent = lazy { createChangeEvent() }
    private var clipEnabled = false
    /**
     * Starts true, so a new box is not redrawn until something invalidates it.
     */
    private var validated = true
    private var onStageVisible = false
    /**
     * When true, becoming visible on stage invalidates the box, so changes made while it was
     * hidden are drawn when it is shown.
     */
    @JvmField
    protected var invalidateWhenShown = true
    private val lazyRect = lazy { createRect() }

    /**
     * NaN until the first size is set; validateNow draws no content while it is NaN.
     */
    private var boxWidth = Float.NaN
    override var width: Float
        get() = boxWidth
        set(value) {
            setSize(value, boxHeight)
        }

    private var boxHeight = Float.NaN
    override var height: Float
        get() = boxHeight
        set(value) {
            setSize(boxWidth, value)
        }


    fun getLazyEvent(): rs.core.event.BooleanSignal {
        return this.lazyEvent.value
    }

    /**
     * The flag is cleared even off stage, so a box changed while detached still counts as dirty
     * when it is validated later.
     */
    fun invalidate() {
        validated = false
        if (!this.isOnStage()) {
            return
        }
        val requireStage = this.requireStage()
        requireStage.projector.scheduleValidation(this)
    }

    /**
     * Rejects NaN sizes with a severe log and ignores changes within FloatCompare tolerance. A
     * pure move updates x and y, but setSize then returns early, so changeEvent fires only for
     * size changes.
     */
    fun setBounds(newX: Float, newY: Float, newWidth: Float, newHeight: Float) {
        if (newWidth.isNaN()) {
            severe("width is NaN, skipped")
            return
        }
        if (newHeight.isNaN()) {
            severe("height is NaN, skipped")
            return
        }
        if (FloatCompare.approxEquals(x, newX) && FloatCompare.approxEquals(y, newY) && FloatCompare.approxEquals(boxWidth, newWidth) && FloatCompare.approxEquals(boxHeight, newHeight)) {
            return
        }
        x = newX
        y = newY
        setSize(newWidth, newHeight)
    }

    fun setBoundsRect(b: Rect2) {
        setBounds(b.x, b.y, b.width, b.height)
    }

    fun setClipEnabled(value: Boolean) {
        if (clipEnabled == value) {
            return
        }
        clipEnabled = value
        invalidate()
    }

    protected fun setActive(value: Boolean) {
        if (this.active == value) {
            return
        }
        this.active = value
        onActiveChanged(value)
    }

    protected open fun onActiveChanged(value: Boolean) {}

    /**
     * Active means visible on stage and playing, and with a LayoutBox parent also that the parent
     * is active; children are updated only when this box's flag actually changes.
     */
    private fun updateActive() {
        var wanted = isOnStageVisible && playing
        val parent = this.parent
        if (parent is LayoutBox) {
            wanted = wanted && parent.active
        }
        if (this.active == wanted) {
            return
        }
        this.setActive(wanted)
        this.updateChildrenActive()
    }

    /**
     * The flag is stored before the subclass hook runs and before the show-time invalidation, so
     * the hook already sees the new value.
     */
    private fun assignOnStageVisible(value: Boolean) {
        if (onStageVisible != value) {
            onStageVisible = value
            onOnStageVisibleChanged(value)
            if (value && invalidateWhenShown) {
                invalidate()
            }
        }
    }

    protected open fun onOnStageVisibleChanged(value: Boolean) {}

    /**
     * Content is redrawn only while the box is visible, yet the clip rectangle is reset to the
     * current size whenever clipping is on.
     */
    protected open fun validateContent() {
        if (this.isOnStageVisible) {
            onContentInvalidated()
            sizeDirty = false
            this.getLazyEvent().dispatch(null)
        }

        if (clipEnabled) {
            this.clipRect = Rect2(0f, 0f, width, height)
        }
    }

    fun validate() {
        validateNow()
    }

    /**
     * Works only on stage. The flag is set before drawing, so an invalidate raised inside
     * validateContent marks the box dirty again. While the width is still NaN the box is marked
     * valid without drawing; a later setSize invalidates it again.
     */
    fun validateNow() {
        if (this.isOnStage()) {
            this.threadController.flush()
            if (!validated && !isDisposed) {
                validated = true
                if (!this.boxWidth.isNaN()) {
                    validateContent()
                }
            }
        }
    }

    /**
     * Example: going from 100x50 to 120x50 stores the size, resizes the hit rectangle (creating
     * one first when the box is interactive and has none), invalidates only if visible on stage,
     * then dispatches changeEvent; repeating 100x50 returns before any of this.
     */
    override fun setSize(width: Float, height: Float) {
        if (FloatCompare.approxEquals(this.boxWidth, width) && FloatCompare.approxEquals(this.boxHeight, height)) {
            return
        }
        if (DebugFlags.validateChecks && height < 0) {
            Log.error(IllegalStateException("height is less than zero"))
        }
        this.sizeDirty = true
        this.boxWidth = width
        this.boxHeight = height

        if (this.isInteractive && this.hitRect == null) {
            this.hitRect = Rect2(0f, 0f, width, height)
        }
        hitRect?.let {
            it.width = width
            it.height = height
        }

        if (this.isOnStageVisible) {
            this.invalidate()
        }
        this.changeEvent.dispatch(null)
    }

    /**
     * possible to override
     */
    protected open fun onContentInvalidated() {
    }

    /**
     * Dropping on-stage visibility runs onOnStageVisibleChanged(false) for subclasses during
     * disposal.
     */
    override fun doDispose() {
        isOnStageVisible = false
    }

    /**
     * The loop ends at the first disposed LayoutBox child, so later siblings keep their old state.
     */
    private fun updateChildrenOnStage() {
        val l = this.children.size
        for (i in 0 until l) {
            val child = this.getChildAt(i)
            if (child is LayoutBox) {
                if (child.isDisposed) {
                    return
                }
                child.updateOnStageVisible()
            }
        }
    }

    /**
     * Visible on stage means the box's own isVisible, attached and on stage, and with a LayoutBox
     * parent also that parent visible on stage. On a change, the children are refreshed and then
     * active is recomputed.
     */
    private fun updateOnStageVisible() {
        var wanted = (this.isVisible) && (this.parent != null && this.isOnStage())
        val parent = this.parent
        if (parent is LayoutBox) {
            wanted = wanted && parent.isOnStageVisible
        }
        if (this.isOnStageVisible == wanted) {
            return
        }
        this.isOnStageVisible = wanted
        updateChildrenOnStage()
        updateActive()
    }

    private fun createChangeEvent(): rs.core.event.BooleanSignal {
        return rs.core.event.BooleanSignal()
    }

    /**
     * Only a real change re-derives on-stage visibility, which then cascades to LayoutBox
     * children.
     */
    override var isVisible: Boolean
        get() {
            return super<DisplayObjectContainer>.isVisible
        }
        set(value) {
            if (isVisible == value) {
                return
            }
            super<DisplayObjectContainer>.isVisible = value
            this.updateOnStageVisible()
        }

    private fun createRect(): Rect2 {
        return Rect2()
    }

    /**
     * Attaching to the stage and detaching from it both re-derive the two flags from the new stage
     * state.
     */
    override fun doStageAdded() {
        updateOnStageVisible()
        updateActive()
    }

    override fun doStageRemoved() {
        updateOnStageVisible()
        updateActive()
    }

    private fun updateChildrenActive() {
        val l = this.children.size
        for (i in 0 until l) {
            val child = this.getChildAt(i)
            if (child is LayoutBox) {
                if (child.isDisposed) {
                    return
                }
                child.updateActive()
            }
        }
    }

    /**
     * Defaults to true; a change dispatches playEvent before active is recomputed.
     */
    var isPlay: Boolean
        get() {
            return playing
        }
        set(value) {
            if (playing == value) {
                return
            }
            playing = value
            playEvent.dispatch()
            updateActive()
        }

    /**
     * Exposes width through ValueWrapper; set goes through setSize with the current height, so
     * invalidation and changeEvent still apply.
     */
    val widthWrapper = object : ValueWrapper<Float> {
        fun applyWidth(value: Float) {
            this@LayoutBox.width = value
        }

        override fun set(value: Float) {
            applyWidth(value)
        }

        override fun get(): Float = this@LayoutBox.width
    }

    val heightWrapper = object : ValueWrapper<Float> {
        fun applyHeight(value: Float) {
            this@LayoutBox.height = value
        }

        override fun set(value: Float) {
            applyHeight(value)
        }

        override fun get(): Float = this@LayoutBox.height
    }

    private var playing = true

    /**
     * JvmName avoids a JVM signature clash with the setter of isPlay, which also compiles to
     * setPlay(boolean).
     */
    @JvmName("setPlayValue")
    fun setPlay(value: Boolean) {
        isPlay = value
    }
}
