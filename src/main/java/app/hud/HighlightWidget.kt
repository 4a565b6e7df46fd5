/*
 * Draws a body whose colour and alpha come first from explicit overrides, then from scheme ids
 * looked up on the stage's touch system, then from fixed fallbacks, with a separate set for the
 * pressed state. Setters and stage callbacks recompute both values with computeColor and
 * computeAlpha and push them to the body; nothing is computed while off stage. While highlighting,
 * a 16 ms timer replaces that result with a pulsing alpha and a highlight colour. Scheme ids are
 * counted so a listener on the touch system's changes is held only while some id is set and the
 * widget is on stage.
 */
package app.hud

import app.skin.LayoutBox
import time.units.DelegateFactory
import animation.Tween
import time.Timer
import logging.Log
import app.thread.Clock
import rs.core.event.EventListener
import rs.core.severe
import rs.lib.mp.pixi.ColorQuad
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.Circle
import kotlin.math.abs

/**
 * The body is added in init as a child and is resized with this box on every content invalidation.
 */
class HighlightWidget(body: DisplayObject = ColorQuad()) : LayoutBox(), VisibilityListener {

    /**
     * Driven by onVisibilityChanged here; a change applies the new look at once through
     * onPressedChanged, not through updateAppearance.
     */
    var isPressed by DelegateFactory.observable(false, this::onPressedChanged)
    var isSelected by DelegateFactory.observable(false, this::onSelectedChanged)
    var isDense by DelegateFactory.observable(false, this::onDenseChanged)
    /**
     * Scheme ids name properties read from the stage's touch system; setting or clearing any of
     * the four updates the count in adjustHighlightRefs.
     */
    var alphaSchemeId: String? by DelegateFactory.observable(null, this::onAlphaSchemeIdChanged)
    var colorSchemeId: String? by DelegateFactory.observable(null, this::onColorSchemeIdChanged)
    var pressedAlphaSchemeId: String? by DelegateFactory.observable(null, this::onPressedAlphaSchemeIdChanged)
    var pressedColorSchemeId: String? by DelegateFactory.observable(null, this::onPressedColorSchemeIdChanged)
    /**
     * NaN means no override; any other value wins over the scheme and the selected or dense values
     * while not pressed.
     */
    var alphaOverride = Float.NaN
    /**
     * -1 means no override; this value is also the last fallback of computeColor in both states.
     */
    var colorOverride = -1
    var pressedColorOverride = -1
    var pressedAlphaOverride = Float.NaN
    /**
     * -1 means the pulse reads the highlightColor property of the touch system instead.
     */
    var highlightColorOverride = -1
    private val transitionMs = 250
    var body: DisplayObject
        private set
    /**
     * Caches behind applyColor and applyAlpha that let a repeated equal value skip the body write.
     */
    private var currentColor = 0xffffff
    private var bodyAlpha = 0f
    private var alphaTween: Tween? = null
    private var colorTween: Tween? = null
    /**
     * Number of non-null scheme ids, kept by adjustHighlightRefs; nonzero means refreshListener
     * should be subscribed while on stage.
     */
    private var highlightRefCount = 0
    private val refreshListener = EventListener<Any?> { updateAppearance() }
    private var appliedColor = 0
    private var appliedAlpha = 0f
    var highlighting = false
        private set
    private var pulseTimer: Timer? = null
    /**
     * Runs on each timer tick; logs instead of throwing when a tick arrives off stage.
     */
    private val pulseListener = EventListener<Timer> { t ->
        if (stage == null) {
            Log.error(IllegalStateException("stage is null"))
        } else {
            updatePulse()
        }
    }
    private var pulseStartTime = 0L
    /**
     * One pulse cycle lasts 3000 ms, so an elapsed 1500 ms sits at fraction 0.5 and 3000 ms wraps
     * back to 0.
     */
    private val pulsePeriod = 3_000L

    init {
        this.body = body
        addChild(body)
    }

    /**
     * Showing the widget presses it and hiding it releases it.
     */
    override fun onVisibilityChanged(value: Boolean) {
        isPressed = value
    }

    override fun doDispose() {
        highlighting = false
        // Drops the timer entirely, so a later startHighlight builds a fresh one.
        pulseTimer?.let {
            it.onTick.remove(pulseListener)
            it.stop()
            pulseTimer = null
        }
        super.doDispose()
    }

    override fun doStageAdded() {
        super.doStageAdded()
        val controlManager = checkNotNull(stage).touchSystem
        // Re-subscribes what doStageRemoved dropped, so the subscription follows both the ref
        // count and stage presence.
        if (highlightRefCount != 0) {
            controlManager.changed.add(refreshListener)
        }
        // A highlight started off stage only created the timer; it starts here, and the pulse
        // phase restarts from zero each time the widget is added.
        if (highlighting) {
            checkNotNull(pulseTimer).start()
            pulseStartTime = time.Clock.now()
        }
        updateAppearance()
    }

    override fun doStageRemoved() {
        // Mirrors doStageAdded: the listener and timer are released while the ref count and
        // highlighting flag stay, so adding again restores them.
        val controlManager = checkNotNull(stage).touchSystem
        if (highlightRefCount != 0) {
            controlManager.changed.remove(refreshListener)
        }
        if (highlighting) {
            checkNotNull(pulseTimer).stop()
        }
        super.doStageRemoved()
    }

    override fun onContentInvalidated() {
        // A circle takes its radius from width alone: a 40 by 60 box gives radius 20 and moves the
        // body to (20, 20); height is ignored.
        if (body is Circle) {
            val radius = width / 2
            (body as Circle).setRadius(radius)
            body.x = radius
            body.y = radius
        } else {
            DisplayUtil.setSize(body, width, height)
            // With a scale of exactly -1 the body is shifted right by its own width, so a mirrored
            // body still covers the box.
            if (body.scale == -1f) {
                body.x = DisplayUtil.getWidthOf(body)
            }
        }
        updateAppearance()
    }

    private fun onPressedChanged(value: Boolean) {
        // Off stage the change is only stored; the updateAppearance in doStageAdded picks it up
        // later.
        if (stage == null) {
            return
        }
        val newColor = computeColor()
        val newAlpha = computeAlpha()
        appliedColor = newColor
        appliedAlpha = newAlpha
        // Pressing skips any transition: running tweens are cancelled and the values jump. This
        // path does not check highlighting, so during a pulse the next tick overwrites this alpha
        // and colour.
        alphaTween?.let { if (it.isRunning) it.cancel() }
        colorTween?.let { if (it.isRunning) it.cancel() }
        applyAlpha(newAlpha)
        applyColor(newColor)
    }

    private fun onSelectedChanged(value: Boolean) {
        updateAppearance()
    }

    private fun onDenseChanged(value: Boolean) {
        updateAppearance()
    }

    private fun onAlphaSchemeIdChanged(value: String?) {
        invalidate()
        adjustHighlightRefs(value)
    }

    private fun onColorSchemeIdChanged(value: String?) {
        invalidate()
        adjustHighlightRefs(value)
    }

    /**
     * Only the ref count is updated here; the next appearance update reads the new id.
     */
    private fun onPressedAlphaSchemeIdChanged(value: String?) {
        adjustHighlightRefs(value)
    }

    private fun onPressedColorSchemeIdChanged(value: String?) {
        adjustHighlightRefs(value)
    }

    /**
     * Order per state: override, then 0.5 when selected, 0.9 when dense, otherwise the scheme
     * property, with a NaN property falling through to 1. Example: not pressed, no override, not
     * selected, dense gives 0.9 whatever alphaSchemeId holds.
     */
    private fun computeAlpha(): Float {
        val controlManager = checkNotNull(stage).touchSystem
        var alpha: Float
        if (isPressed) {
            if (!pressedAlphaOverride.isNaN()) {
                return pressedAlphaOverride
            }
            alpha = if (isSelected) {
                0.5f
            } else if (isDense) {
                0.9f
            } else controlManager.getFloatProperty(pressedAlphaSchemeId)
            if (!alpha.isNaN()) {
                return alpha
            }
        } else {
            if (!alphaOverride.isNaN()) {
                return alphaOverride
            }
            alpha = if (isSelected) {
                0.5f
            } else if (isDense) {
                0.9f
            } else controlManager.getFloatProperty(alphaSchemeId)
            if (!alpha.isNaN()) {
                return alpha
            }
        }
        return 1f
    }

    /**
     * Each state tries its own override, then its scheme property, treating -1 as missing; when
     * pressed and both are missing, the unpressed colorOverride is returned.
     */
    private fun computeColor(): Int {
        val stage = checkNotNull(stage)
        val controlManager = stage.touchSystem
        if (isPressed) {
            if (pressedColorOverride != -1) {
                return pressedColorOverride
            }
            val color = controlManager.getIntProperty(pressedColorSchemeId)
            if (color != -1) {
                return color
            }
            return colorOverride
        }
        if (colorOverride != -1) {
            return colorOverride
        }
        val color = controlManager.getIntProperty(colorSchemeId)
        if (color != -1) {
            return color
        }
        return colorOverride
    }

    // Subscribes to scheme changes on the first reference and unsubscribes on the last
    private fun adjustHighlightRefs(value: String?) {
        // The count is the number of scheme ids currently set; the subscription below follows
        // the count, not which scheme changed.
        val oldCount = highlightRefCount
        highlightRefCount = listOf(alphaSchemeId, colorSchemeId, pressedAlphaSchemeId, pressedColorSchemeId)
            .count { it != null }
        val stage = this.stage
        if (stage != null) {
            val controlManager = stage.touchSystem
            val count = highlightRefCount
            // Only the transitions from and to zero touch the listener, which keeps one
            // subscription at most while on stage.
            if (oldCount == 0 && count != 0) {
                controlManager.changed.add(refreshListener)
            } else if (oldCount != 0 && count == 0) {
                controlManager.changed.remove(refreshListener)
            }
        }
    }

    /**
     * Skips the write when the cached value matches; applyAlphaToView bypasses this cache.
     */
    private fun applyAlpha(value: Float) {
        if (bodyAlpha == value) {
            return
        }
        bodyAlpha = value
        applyAlphaToView(value)
    }

    private fun applyAlphaToView(value: Float) {
        // An alpha of zero or below also hides the body.
        body.isVisible = value > 0f
        body.alpha = value
    }

    fun applyColor(intColor: Int) {
        // Once the clock's thread controller is disposed, colour writes are ignored.
        if (Clock.threadController.isDisposed) {
            return
        }
        if (currentColor == intColor) {
            return
        }
        currentColor = intColor
        body.color = (intColor)
    }

    /**
     * A second call without stopHighlight is reported through severe and otherwise ignored.
     */
    fun startHighlight() {
        if (highlighting) {
            severe("already highlighting")
            return
        }
        highlighting = true
        var timer = pulseTimer
        if (timer == null) {
            // 16 ms ticks give roughly 60 pulse updates per second.
            timer = Timer(16L.toLong())
            timer.onTick.add(pulseListener)
            pulseTimer = timer
        }
        // Off stage only the flag and timer are set; doStageAdded starts the timer later.
        this.stage ?: return
        timer.start()
        pulseStartTime = time.Clock.now()
        updateAppearance()
    }

    fun stopHighlight() {
        if (!highlighting) {
            severe("Not highlighting yet")
            return
        }
        highlighting = false
        // The timer exists here because startHighlight created it before setting the flag.
        checkNotNull(pulseTimer).stop()
        // Restores the scheme-driven look that the pulse replaced.
        updateAppearance()
    }

    private fun updatePulse() {
        val controlManager = requireStage().touchSystem
        val color = if (highlightColorOverride == -1)
            controlManager.getIntProperty("highlightColor")
        else highlightColorOverride
        val elapsed = time.Clock.now() - pulseStartTime
        // The fraction runs from 0 up to 1 over each period; with edge 0.3 the dip spans fraction
        // 0.85 through 0.15 of the next cycle.
        val fraction = (elapsed % pulsePeriod).toFloat() / pulsePeriod.toFloat()
        val edge = 0.3f
        val isOuter = fraction <= edge / 2 || fraction >= 1 - edge / 2
        // Full strength through the middle of each period, dipping around its ends
        val triangle = if (isOuter) 2f * abs((fraction + edge / 2) % 1 / edge - 0.5f) else 1f
        // Alpha stays within 0.2 to 0.9: fraction 0 gives triangle 0 and alpha 0.2, fraction 0.15
        // gives triangle 1 and 0.9, and fraction 0.9 gives (1.05 % 1) / 0.3 - 0.5 = -0.33,
        // triangle 0.67 and alpha about 0.67.
        val newAlpha = 0.2f + 0.7f * triangle
        applyAlphaToView(newAlpha)
        // The pulse writes straight to the body, leaving the caches of applyAlpha and applyColor
        // stale.
        body.color = (color)
    }

    fun updateAppearance() {
        if (stage == null) {
            return
        }
        val newColor = computeColor()
        val newAlpha = computeAlpha()
        appliedColor = newColor
        appliedAlpha = newAlpha
        // While highlighting the computed values are only recorded; the pulse decides what is
        // drawn.
        if (highlighting) {
            updatePulse()
        } else {
            alphaTween?.let { if (it.isRunning) it.cancel() }
            colorTween?.let { if (it.isRunning) it.cancel() }
            // Writing to the view directly first makes it match even when a cache still holds a
            // value the pulse overwrote; applyAlpha and applyColor then bring the caches back in
            // line.
            applyAlphaToView(newAlpha)
            body.color = (newColor)
            applyAlpha(newAlpha)
            applyColor(newColor)
        }
    }
}
