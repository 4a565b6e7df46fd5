/*
 * Shows a timed text label over a host container. The setters only store position, alignment,
 * timing and colour, and start() applies them, attaches the bubble and chains a fade-in, a delayed
 * hide and a fade-out. A cancelled tween does not run its follow-up step, so the chain stops
 * there.
 */
package app.indicators

import animation.AnimationListener
import animation.Animation2
import animation.Tween
import app.hud.Control
import rs.core.event.EventSignal
import rs.lib.mp.pixi.DisplayObjectContainer
import scene.actors.ControlPlacement
import scene.actors.LabelText
import scene.actors.TextFieldFactory

/**
 * A text message shown over the landscape: start() adds it to [host], fades it in, keeps it for
 * the duration, fades it out and removes it. [onHideStart] fires when the fade-out begins,
 * [onFinish] once it is removed.
 */
class MessageBubble(textStyle: ControlPlacement, private val host: DisplayObjectContainer) : Control() {
    val textField: LabelText = TextFieldFactory.create(textStyle)
    val onHideStart = EventSignal()
    val onFinish = EventSignal()

    private var centerX = 0f
    private var topY = 0f
    private var fadeInMs = 0L
    private var fadeOutMs = 0L
    private var durationMs = 0L

    /** Text alignment inside the bubble, as LabelText.align. */
    private var textAlign = -1

    /** The bubble's alpha when fully shown. */
    private var shownAlpha = 1f
    private var tween: Tween? = null

    init {
        addChild(textField)
    }

    fun setCenterX(x: Float) {
        centerX = x
        invalidate()
    }

    fun setTopY(y: Float) {
        topY = y
        invalidate()
    }

    fun setAlign(align: Int) {
        textAlign = align
    }

    fun setFadeInSec(sec: Float) {
        fadeInMs = (sec * 1000).toLong()
    }

    fun setFadeOutSec(sec: Float) {
        fadeOutMs = (sec * 1000).toLong()
    }

    fun setDurationMs(ms: Long) {
        durationMs = ms
    }

    /** The text colour (0xRRGGBB). */
    override var color: Int = 0
        set(color) {
            field = color
            val c = textField.colors
            // Each channel becomes a 0..1 fraction, so 0xFF8000 gives 1, 128/255 (about 0.502) and
            // 0.
            c[0] = (color shr 16 and 0xff) / 255f
            c[1] = (color shr 8 and 0xff) / 255f
            c[2] = (color and 0xff) / 255f
        }

    fun start() {
        // The alpha set before start() is the level to fade in to, because alpha is zeroed just
        // below.
        shownAlpha = alpha
        textField.align = textAlign
        host.addChild(this)
        // Layout runs after alignment and attachment, because x depends on the text field's width.
        updateLayout()
        alpha = 0f
        fade(shownAlpha, fadeInMs) {
            // The hide is scheduled only once the fade-in ends, so the bubble lasts fade-in plus
            // duration plus fade-out.
            threadController.postDelayed({ hide() }, durationMs)
        }
    }

    private fun hide() {
        // The delayed hide can arrive after the bubble was disposed; then it does nothing.
        if (isDisposed) return
        onHideStart.dispatch(this)
        fade(0f, fadeOutMs) {
            removeFromParent()
            onFinish.dispatch(this)
            dispose()
        }
    }

    private fun fade(target: Float, durationMs: Long, then: () -> Unit) {
        val t = Tween(alphaWrapper)
        t.target = target
        t.duration = durationMs
        t.addListener(object : AnimationListener {
            override fun onAnimationEnd(animation: Animation2) {
                if (!animation.cancelled) then()
            }
        })
        // Only the latest tween is kept, so doDispose can dispose the one still running.
        tween = t
        t.start()
    }

    override fun updateLayout() {
        super.updateLayout()
        // The text is centred on centerX: a width of 200 at centerX 500 gives x = 400.
        x = centerX - textField.width / 2
        y = topY
    }

    override fun doDispose() {
        tween?.dispose()
        super.doDispose()
    }
}
