/*
 * Draws a toggle made of a rounded track and a circular thumb, whose position, size and colors all
 * come from one progress value between 0 and 1. Setting checked animates progress over 200 ms once
 * the view has been laid out, and otherwise jumps straight to it. ProgressProperty lets
 * ObjectAnimator drive applyProgress, which recomputes the thumb geometry and redraws.
 * onSizeChanged sets the track bounds and the thumb's end positions that applyProgress
 * interpolates between. Clicks never change checked; they only report the requested state to
 * listener.
 */
package ru.rustore.sdk.pay.internal.presentation.ui.view

import android.animation.ArgbEvaluator
import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.util.Property
import android.view.View
import android.view.animation.DecelerateInterpolator
import androidx.core.graphics.ColorUtils
import extensions.getColorFromAttr
import resources.DimenIds
import resources.StyleAttrIds

internal class SdkPaySwitchView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    var checked: Boolean = false
        set(value) {
            if (field == value) return
            field = value

            // laidOut is true only from onLayout until detach, so before layout or after detach
            // the new state is applied without animation.
            if (laidOut) {
                currentAnimator?.cancel()
                // Starting from the current progress rather than 0 or 1 lets a reversal in
                // mid-animation continue from where the thumb is.
                currentAnimator = ObjectAnimator.ofFloat(this, progressProperty, progress, if (value) 1f else 0f).apply {
                    duration = 200
                    interpolator = DecelerateInterpolator()
                    start()
                }
            } else {
                currentAnimator?.cancel()
                currentAnimator = null
                applyProgress(if (value) 1f else 0f)
            }
        }

    /**
     * Called on click while the view is enabled, with the inverse of checked; the switch moves
     * only once checked itself is set.
     */
    var listener: ((Boolean) -> Unit)? = null

    private val checkedTrackColor: Int
    private val uncheckedTrackColor: Int

    private val checkedThumbColor: Int
    private val uncheckedThumbColor: Int

    private val strokeWidth: Float
    private val thumbMargin: Float

    private val thumbMinRadius: Float
    private val thumbMaxRadius: Float

    private var thumbX: Float = 0f
    private var thumbY: Float = 0f
    private var thumbRadius: Float = 0f

    private val startMargin: Float
    private var thumbStartX: Float = 0f
    private var thumbEndX: Float = 0f

    private var cornerRadius: Float = 0f

    private val trackPaint: Paint
    private val strokePaint: Paint
    private val thumbPaint: Paint

    private var laidOut: Boolean = false

    private var currentAnimator: ObjectAnimator? = null

    private var progress: Float = 0f

    private val progressProperty: ProgressProperty = ProgressProperty()

    private class ProgressProperty : Property<SdkPaySwitchView, Float>(Float::class.java, "progress") {

        override fun get(obj: SdkPaySwitchView): Float = obj.progress
        override fun set(obj: SdkPaySwitchView, value: Float) {
            obj.applyProgress(value)
        }
    }

    init {
        context.getColorFromAttr(StyleAttrIds.ruStoreStateToggleOn).also {
            checkedTrackColor = it
        }
        // The unchecked track color is drawn only as the outline stroke (see onDraw) and reads the
        // same attribute as the unchecked thumb.
        context.getColorFromAttr(StyleAttrIds.ruStoreStateToggleOnBorder).also {
            uncheckedTrackColor = it
        }

        context.getColorFromAttr(StyleAttrIds.ruStoreStateToggleOnButton).also {
            checkedThumbColor = it
        }
        context.getColorFromAttr(StyleAttrIds.ruStoreStateToggleOnBorder).also {
            uncheckedThumbColor = it
        }

        // Sizes are dp converted to pixels: at density 2 the stroke is 4 px and the thumb radius
        // runs from 16 to 21 px.
        strokeWidth = 2 * resources.displayMetrics.density
        thumbMargin = 4 * resources.displayMetrics.density
        thumbMinRadius = 16 * resources.displayMetrics.density / 2
        thumbMaxRadius = 21 * resources.displayMetrics.density / 2
        startMargin = 8 * resources.displayMetrics.density

        trackPaint = Paint(Paint.ANTI_ALIAS_FLAG)

        strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = this@SdkPaySwitchView.strokeWidth
        }
        thumbPaint = Paint(Paint.ANTI_ALIAS_FLAG)

        thumbRadius = thumbMinRadius

        setOnClickListener {
            if (isEnabled) {
                listener?.invoke(!checked)
            }
        }

        // A disabled state is shown by dimming the whole view to 40% opacity; setEnabled applies
        // the same rule again.
        alpha = if (isEnabled) 1f else 0.4f
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        // Inset by half the stroke width because the stroke is centered on the rect edge, which
        // keeps the outline inside the bounds.
        trackRect.set(
            strokeWidth / 2,
            strokeWidth / 2,
            w.toFloat() - (strokeWidth / 2),
            h.toFloat() - (strokeWidth / 2)
        )
        // Half the height makes the track ends fully round and puts the thumb center on the
        // vertical middle.
        cornerRadius = h.toFloat() / 2
        thumbY = cornerRadius

        // These are thumb centers: at density 2 and width 100, start is 16 + 16 = 32 and end is
        // 100 - (4 + 8 + 21) = 67.
        thumbStartX = startMargin + thumbMinRadius
        thumbEndX = w - (strokeWidth + thumbMargin + thumbMaxRadius)
        // Recomputed from the current progress so that a resize keeps the thumb consistent with
        // the new bounds.
        thumbRadius = thumbMinRadius + (thumbMaxRadius - thumbMinRadius) * progress
        thumbX = thumbStartX + (thumbEndX - thumbStartX) * progress
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // resolveSize keeps the size from the dimension resource unless the measure spec fixes or
        // caps it.
        val width = resolveSize(context.resources.getDimensionPixelSize(DimenIds.ruStoreSwitchWidth), widthMeasureSpec)
        val height = resolveSize(context.resources.getDimensionPixelSize(DimenIds.ruStoreSwitchHeight), heightMeasureSpec)
        setMeasuredDimension(width, height)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        laidOut = true
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        laidOut = false
        // A cancelled animation would leave progress partway, so it is snapped to the final value
        // for checked.
        currentAnimator?.cancel()
        currentAnimator = null
        applyProgress(if (checked) 1f else 0f)
    }

    override fun onDraw(canvas: Canvas) {
        // As progress rises the fill fades in while the outline fades out; at 0.5 each has an
        // alpha of 127.
        trackPaint.color = blendColor(Color.TRANSPARENT, checkedTrackColor, progress)
        canvas.drawRoundRect(trackRect, cornerRadius, cornerRadius, trackPaint)
        strokePaint.color = blendColor(uncheckedTrackColor, Color.TRANSPARENT, progress)
        canvas.drawRoundRect(trackRect, cornerRadius, cornerRadius, strokePaint)

        // The thumb blends between both theme colors unless one of them is transparent.
        thumbPaint.color = blendColor(uncheckedThumbColor, checkedThumbColor, progress)

        canvas.drawCircle(
            thumbX,
            thumbY,
            thumbRadius,
            thumbPaint
        )
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        alpha = if (isEnabled) 1f else 0.4f
    }

    /**
     * Turns progress into thumb radius and center x; it is called by the checked setter, the
     * animator property and detach.
     */
    private fun applyProgress(value: Float) {
        progress = value
        thumbRadius = thumbMinRadius + (thumbMaxRadius - thumbMinRadius) * progress
        thumbX = thumbStartX + (thumbEndX - thumbStartX) * progress
        invalidate()
    }

    // A fully transparent side only fades the other color's alpha instead of interpolating through its RGB.
    private fun blendColor(startColor: Int, endColor: Int, ratio: Float): Int {
        return if (Color.alpha(startColor) == 0) {
            // This replaces alpha rather than scaling it, so the color's own alpha is ignored; a
            // ratio of 0.4 gives an alpha of 102.
            ColorUtils.setAlphaComponent(endColor, (ratio * 255).toInt())
        } else if (Color.alpha(endColor) == 0) {
            ColorUtils.setAlphaComponent(startColor, ((1 - ratio) * 255).toInt())
        } else {
            // ArgbEvaluator returns an Object, hence the cast to Int.
            colorEvaluator.evaluate(ratio, startColor, endColor) as Int
        }
    }

    /**
     * Initializers run in declaration order, so this and trackRect are assigned after the init
     * block; only onSizeChanged and onDraw read them.
     */
    private val colorEvaluator = ArgbEvaluator()

    private val trackRect = RectF()
}
