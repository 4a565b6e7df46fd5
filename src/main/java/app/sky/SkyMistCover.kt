package app.sky

import color.ColorAlpha
import gradient.GradientPoint
import gradient.GradientUtils
import rs.core.event.DeltaEvent
import scene.UpdateDelta
import rs.core.event.EventListener
import rs.core.severe

/**
 * Provides a two-point alpha gradient over the sky height. The stop colours are
 * taken from the landscape colour timeline and rebuilt lazily after the
 * landscape context changes.
 */
class SkyMistCover(
    private val skyModel: SkyModel,
) {
    /** Two stops, at ratio 0 and ratio 255. */
    private val gradientColors = ArrayList<GradientPoint>().also {
        // Initial values; colours are filled by [updateGradient] on first use.
        it.add(GradientPoint(0xFFFFFF, 0f, 0f))
        it.add(GradientPoint(0xFFFFFF, 255f, 0f))
    }
    private var initialized = false

    private val tmpColor = ColorAlpha()

    private val listener = object : EventListener<DeltaEvent> {
        override fun onEvent(e: DeltaEvent) {
            val ud = e.delta as UpdateDelta
            // Only deltas that changed the landscape or its time rebuild the gradient.
            if (!ud.all && !ud.timeChanged) return
            invalidate()
        }
    }

    init {
        // The listener keeps this object reachable from the landscape context until dispose
        // removes it.
        skyModel.landscapeContext.onChange.add(listener)
    }

    fun dispose() {
        skyModel.landscapeContext.onChange.remove(listener)
    }

    // ─── alpha query ─────────────────────────────────────────────────────────────

    /**
     * Like [colorForRatio] but throws when it returns null.
     */
    fun requireColorForRatio(ratio: Float, tmp: ColorAlpha): ColorAlpha {
        return colorForRatio( ratio, tmp ) ?: error("Required value was null.")
    }

    /**
     * Returns the colour at the given vertical [ratio] (0 to sky height).
     * Returns null when the gradient is disabled.
     *
     * The caller passes a shared [tmp] accumulator.
     */
    fun colorForRatio(ratio: Float, tmp: ColorAlpha ): ColorAlpha? {
        val skyHeight = skyModel.height
        // Clamp ratio to the sky-height range and convert to 255-scale.
        val t255 = when {
            ratio < 0f         -> 0f
            // Ratios above the sky height clamp to it, so the result stays in 0…255; a zero height
            // divides by zero.
            ratio > skyHeight  -> skyHeight
            else               -> ratio
        } / skyHeight * 255f
        return alphaColorForRatio( t255, tmp )
    }

    /**
     * Looks up the gradient colour for [ratio] measured in the 0…255 range.
     */
    private fun alphaColorForRatio(ratio: Float, tmp: ColorAlpha): ColorAlpha? {
        val stops = updateGradient() ?: return null   // gradient disabled — nothing to do
        val colorAlpha = GradientUtils.sample(stops, ratio, tmp)
        if (colorAlpha == null) {
            severe( "SkyMistCover.getAlphaColorForRatio(), alpha-gradient point not found, ratio=$ratio, gradient array...\n${stops}" )
            // On a lookup miss this returns a new opaque-white-colour, zero-alpha value instead of
            // tmp, so the caller's accumulator is left untouched.
            return ColorAlpha(0xFFFFFF, 0f)
        }
        return colorAlpha
    }

    private fun isEnabled(): Boolean {
        return true
    }

    /** Clears the cached gradient.  Call whenever the source environment changes. */
    fun invalidate() {
        initialized = false
        // The sky is marked changed at once, while the stops are rebuilt only on the next query.
        skyModel.requestMistUpdate()
    }

    /**
     * Returns the two-stop gradient, rebuilding it first when it was invalidated.
     * Returns null when the gradient is disabled.
     */
    fun updateGradient(): ArrayList<GradientPoint>? {
        if (!isEnabled()) return null

        // rebuild only after invalidation
        if (!initialized) {
            // Set before rebuilding so the cached list is reused until the next invalidate.
            initialized = true
            val stops = gradientColors
            val timeline = skyModel.landscapeContext.colorTimeline

            // stop colours come from the timeline at 2000 and 7000
            timeline.fillColor(2000f, tmpColor)
            stops[0].color = tmpColor.color
            stops[0].position = 0f
            stops[0].alpha = tmpColor.alpha

            timeline.fillColor(7000f, tmpColor)
            stops[1].color = tmpColor.color
            stops[1].position = 255f
            stops[1].alpha = tmpColor.alpha
        }
        // The same list is returned each time, so callers see later rebuilds in place.
        return gradientColors
    }
}
