/*
 * Keeps one garland slot's state: whether its attachment is shown and the tint that makes it
 * blink. Garland calls setEnabled and updateColor; the tint is a triangle wave of the garland's
 * elapsedTime, shifted by a random phase, cut off below threshold and combined with the garland's
 * colorTransform.
 */
package app.garland

import color.ColorTransformUtils
import kotlin.random.Random

class GarlandSlot(
    private val garland: Garland,
    private val slotName: String,
    private val attachmentName: String,
    private val colorIndex: Int
) {
    private var enabled = false
    /**
     * NaN until the first updateColor, which then recomputes at once; after that, step is added on
     * each call and the tint is recomputed when the counter reaches 1, so step 0.25 means every
     * fourth call.
     */
    private var counter = Float.NaN
    private val tint = ColorTransformUtils.create()
    /**
     * Random in [0, 1); it shifts this slot along the wave so slots peak at different times.
     */
    private var phaseOffset = Random.nextFloat()

    init {
        updateColor()
    }

    private fun applyAttachment() {
        // Reapplied whenever enabled changes, picking attachmentName only while enabled.
        garland.actor.spine.setAttachment(slotName, if (enabled) attachmentName else "")
    }

    fun setEnabled(value: Boolean) {
        if (enabled == value) return
        enabled = value
        applyAttachment()
    }

    /**
     * Advances the counter by the garland's step and, once it reaches 1, recomputes the slot tint.
     */
    fun updateColor() {
        if (!counter.isNaN()) {
            counter += garland.step
            if (counter < 1) {
                return
            }
        }
        counter = 0f

        // A phase fraction f maps to |2f - 1|, which is 1 at f = 0 and 0 at f = 0.5; for example,
        // f = 0.9 gives 0.8.
        val wave = Math.abs((garland.elapsedTime.toDouble() / garland.period + phaseOffset) % 1 * 2 - 1).toFloat()
        val level = if(garland.elapsedTime == 0L) 1f else wave
        val belowThreshold = level < garland.threshold
        // With threshold 0.5 and intensity 1, level 0.8 gives 1 * 0.3 / 0.5 = 0.6.
        val brightness:Float = if(belowThreshold) 0f else garland.intensity * (level - garland.threshold) / (1 - garland.threshold)
        ColorTransformUtils.setColor(tint, colorIndex, brightness)
        ColorTransformUtils.concat(tint, garland.colorTransform)

        garland.actor.spine.setSlotColorTransform(slotName, tint, true)
    }
}
