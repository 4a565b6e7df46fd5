/*
 * Shows a hover tooltip built on SkinnedContainer. On stage entry it builds an IconTextRow around
 * a label made from fontStyle, sets it as content, starts a hide timer when a timeout is set, and
 * subscribes to the anchor's visibility and to pointer motion. Showing and hiding go through an
 * alpha tween. When a fade-out ends without cancellation, the tooltip removes itself from its
 * parent and disposeSignal fires. positionRelativeTo centres it above or below a rect inside the
 * stage margins and aims a BalloonSkin pointer at the rect's centre.
 */
package rs.lib.mp.ui

import app.hud.Control
import tween.TweenFactory
import geometry.Rect2
import time.Timer
import scene.actors.ControlPlacement
import scene.actors.TextFieldFactory
import animation.Animation2
import animation.AnimationListener
import animation.Tween
import kotlin.math.max
import kotlin.math.min
import rs.core.event.Event
import rs.core.event.EventListener
import rs.core.event.Signal
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.PointerEvent
import rs.lib.mp.ui.layout.HorizontalLayout

/**
 * Hover tooltip
 */
class Tooltip(
    private val className: String,
) : SkinnedContainer() {
    /**
     * Why the tooltip was dismissed
     * 0 - not dismissed
     * 1 - by timeout
     * 2 - by pointer
     */
    @JvmField
    var displayState = 0

    /** Dispatched with the tooltip when [displayState] is set (dismissed by timeout or pointer). */
    val displayStateSignal = Signal<Tooltip>()

    /**
     * Must be set through setTooltipSkin before getTooltipSkin, setTooltipColor or
     * positionRelativeTo is called.
     */
    private lateinit var tooltipSkin: DisplayObject
    private var text: String? = null
    private var layoutContainer: IconTextRow? = null
    /**
     * Must be set before the tooltip is staged, because doStageAdded reads it.
     */
    lateinit var fontStyle: ControlPlacement
    private var positionRect: Rect2? = null
    private var animation: Tween? = null
    /**
     * Used as the tween duration for both fading in and fading out.
     */
    private val showDelayMillis: Long = 1000
    /**
     * -1 means no hide timer. It is read only in doStageAdded, so a later setTimeout has no effect
     * until the next staging.
     */
    private var timeout: Long = -1
    private var timer: Timer? = null
    private var anchor: Control? = null
    private var showRequested = false
    /**
     * While set, a nested removeFromParent2 returns at once.
     */
    private var isRemoving = false

    override val styleName: String
        get() = className

    // 3 - above the target, 4 - below the target
    private var align = 4
    private var gap: Int = 8
    private var margin: Int = 8
    private var arrowGap: Int = 2

    @JvmField
    var disposeSignal = Signal<Event>()
    private val listenerLink = LinkEvent()

    /**
     * Setting visibility directly also snaps alpha to 1 or 0, which bypasses the fade.
     */
    override var isVisible: Boolean
        get() = super.isVisible
        set(value) {
            super.isVisible = value

            alpha = if (value) 1f else 0f
        }

    /**
     * Starts hidden and fully transparent.
     */
    init {
        this.isVisible = false
        this.alpha = 0f
        this.isInteractive = true
    }

    /**
     * A nested call returns before dispatching, so each outer call fires disposeSignal once, even
     * when there is no parent.
     */
    private fun removeFromParent2() {
        if (isRemoving) return
        isRemoving = true
        parent?.removeChild(this)
        isRemoving = false

        disposeSignal.dispatch(listenerLink)
    }

    /**
     * A hide request while already invisible does nothing. The tween is created once and reused. A
     * running tween is cancelled before it is retargeted to alpha 1 or 0.
     */
    private fun animateVisibility(value: Boolean) {
        if (!isVisible && !value) return

        if (animation != null && animation!!.isRunning) {
            animation!!.cancel()
        }

        if (animation == null) {
            animation = TweenFactory.createTween(this)
            animation!!.duration = showDelayMillis
            animation!!.addListener(object : AnimationListener {
                override fun onAnimationEnd(animation: Animation2) {
                    if (!animation.cancelled) {
                        // This uses the super setter, so alpha keeps its tweened value, and zero
                        // alpha removes the tooltip.
                        super@Tooltip.isVisible = alpha != 0f
                        if (!isVisible) {
                            removeFromParent2()
                        }
                    }
                }
            })
        }

        animation!!.target = if (value) 1f else 0f

        if (value) {
            // The super setter leaves alpha at its current value, so the fade-in starts from
            // there.
            super.isVisible = true
        }

        animation!!.start()
    }

    /**
     * A hidden anchor cancels the tween and hides the tooltip instantly. Otherwise it animates
     * toward showRequested.
     */
    private fun updateVisibility() {
        var liable = showRequested
        if (anchor != null) {
            liable = if (liable && anchor!!.isVisible) true else false
            if (!anchor!!.isVisible) {
                if (animation != null && animation!!.isRunning) {
                    animation!!.cancel()
                }

                isVisible = false
                return
            }
        }

        animateVisibility(liable)
    }

    /**
     * Clears the show request. With a hidden anchor the tooltip is removed at once, and otherwise
     * it fades out.
     */
    fun refreshTooltip() {
        showRequested = false
        if (anchor != null && !anchor!!.isVisible) {
            removeFromParent2()
        } else {
            updateVisibility()
        }
    }

    fun getTooltipSkin(): DisplayObject {
        return tooltipSkin
    }

    fun showAnimated() {
        showRequested = true

        updateVisibility()
    }

    fun showImmediately() {
        showRequested = true

        isVisible = true
        alpha = 1f
    }

    fun setAlign(value: Int) {
        if (align == value) return
        align = value
        invalidate()
    }

    /**
     * Sizes scale with the stage: gap 8 at scale 2 gives 16. With maxWidth 300 the label gets 300
     * - 8 * 2 * 2 = 268. The stored text is applied to the freshly built row.
     */
    override fun doStageAdded() {
        super.doStageAdded()
        val stageScale = requireStage().touchSystem.scale

        val label = TextFieldFactory.create(fontStyle)

        val layout = IconTextRow(null, label)
        val hLayout = layout.getLayout() as HorizontalLayout
        hLayout.gap = gap * stageScale
        if (text != null) {
            layout.setText(text!!)
        }
        layout.invalidate()
        setContent(layout)

        if (!maxWidth.isNaN()) {
            layout.textField.maxWidth = maxWidth - gap * 2 * stageScale
        }

        this.layoutContainer = layout

        if (timeout != -1L) {
            // hide after timeout

            val timer2 = Timer(timeout, 1)
            timer2.onTick.add(timerListener)
            timer2.start()
            timer = timer2
        }
        if (anchor != null) {
            val anchorVisibleChange = anchor!!.onVisibleChange
            if (anchorVisibleChange != null) {
                anchorVisibleChange.add(visibilityListener)
            }
        }

        onMotion.add(motionListener)
    }

    /**
     * Unsubscribes, cancels and disposes the tween, then removes the tooltip from its parent.
     */
    override fun doStageRemoved() {
        onMotion.remove(motionListener)
        if (timer != null) {
            timer!!.onTick.remove(timerListener)
        }
        timer = null

        if (animation != null) {
            animation!!.cancel()

            animation!!.dispose()
            animation = null
        }

        super.doStageRemoved()
        if (anchor != null) {
            val anchorVisibleChange = anchor!!.onVisibleChange
            if (anchorVisibleChange != null) {
                anchorVisibleChange.remove(visibilityListener)
            }
        }

        removeFromParent2()
    }

    fun setMargin(value: Int) {
        if (margin == value) return
        margin = value
        invalidate()
    }

    fun setTooltipColor(value: Int) {
        getTooltipSkin().color = value
    }

    /**
     * The listener moves only while staged. Off stage, doStageAdded subscribes the anchor later.
     */
    fun setAnchor(value: Control?) {
        if (stage != null) {
            anchor?.onVisibleChange?.remove(visibilityListener)
        }
        anchor = value
        if (stage != null && value != null) {
            val anchorVisibleChange = value.onVisibleChange
            anchorVisibleChange?.add(visibilityListener)
        }
    }

    /**
     * Any pointer-up dismisses the tooltip with state 2.
     */
    private val motionListener = object : EventListener<PointerEvent> {
        override fun onEvent(value: PointerEvent) {
            if (value.isUpAction) {
                displayState = 2
                displayStateSignal.dispatch(this@Tooltip)

                refreshTooltip()
            }
        }
    }

    /**
     * validateNow comes first so width and height are current. With r.x 100, r.width 40 and width
     * 80, idealX = 80. Align 4 puts y below the rect, plus the pointer height and arrowGap when a
     * BalloonSkin is used. X and y are then clamped to the margin, 8 at scale 1. The right and
     * bottom bounds are checked last, so they win when the tooltip is too big.
     */
    fun positionRelativeTo(r: Rect2) {
        positionRect = r
        val stage = requireStage()
        val scale = stage.touchSystem.scale
        val margin2 = (margin * scale).toInt()
        validateNow()
        var idealX = (r.x + r.width / 2f - this.width / 2f).toInt()
        val tooltipSkin = getTooltipSkin()
        var idealY: Int
        when (align) {
            3 -> {
                idealY = (r.y - this.height).toInt()
                if (tooltipSkin is BalloonSkin) {
                    idealY -= (tooltipSkin.getPointer().height + arrowGap * scale).toInt()
                }
            }

            4 -> {
                idealY = (r.y + r.height).toInt()
                if (tooltipSkin is BalloonSkin) {
                    idealY += (tooltipSkin.getPointer().height + arrowGap * scale).toInt()
                }
            }

            else -> throw Error("Unexpected align=$align")
        }

        if (idealX < margin2) {
            idealX = margin2
        }
        if (idealX > (stage.width - this.width - margin2).toInt()) {
            idealX = (stage.width - this.width - margin2).toInt()
        }
        if (idealY < margin2) {
            idealY = margin2
        }
        if (idealY > (stage.height - this.height - margin2).toInt()) {
            idealY = (stage.height - this.height - margin2).toInt()
        }

        x = idealX.toFloat()
        y = idealY.toFloat()
        // The pointer centre is relative to the tooltip and clamped to [20 * scale, width - 20 *
        // scale]. With rect centre 120 and x 80 it gives 40.
        if (tooltipSkin is BalloonSkin) {
            val minOffset = 20 * scale
            val vpX = r.x + r.width / 2f
            val maxPointeX = max(0f, width - minOffset)
            val balloonTooltipSkin = tooltipSkin
            balloonTooltipSkin.setPointerX(max(minOffset, min(vpX - x, maxPointeX)))
            balloonTooltipSkin.setAlign(align)
        }
    }

    /**
     * Before staging, layoutContainer is null and doStageAdded applies the text later.
     */
    fun setText(value: String?) {
        if (text == value) return
        text = value

        invalidate()

        layoutContainer?.setText(text)
    }

    fun setTimeout(value: Long) {
        timeout = value
    }

    /**
     * Also becomes the default skin, so SkinnedContainer draws it behind the content.
     */
    fun setTooltipSkin(value: DisplayObject) {
        tooltipSkin = value

        setDefaultSkin(tooltipSkin)
    }

    /**
     * Carries this tooltip as the payload of disposeSignal.
     */
    inner class LinkEvent : Event("RsTooltip") {
        private val tooltip: Tooltip = this@Tooltip
    }

    /**
     * Timer expiry dismisses the tooltip with state 1.
     */
    private val timerListener = object : EventListener<Timer> {
        override fun onEvent(value: Timer) {
            displayState = 1
            displayStateSignal.dispatch(this@Tooltip)

            refreshTooltip()
        }
    }

    /**
     * Any anchor visibility change re-runs the show or hide decision.
     */
    private val visibilityListener = object : EventListener<Boolean> {
        override fun onEvent(value: Boolean) {
            updateVisibility()
        }
    }

    companion object
}
