/*
 * River water layer whose sheets sit in a fixed rectangle scaled by pixels per meter. The wind
 * speed drives their alpha and flow speed. setupWaterSheets builds a main sheet and, when
 * hasSecondSheet is set, a narrower copy. updateSheet and updateSheetAnim then set each sheet's
 * alpha from computeWaterAlpha and its flow speed from computeFlowSpeed. On attach, a
 * reflection_mc sibling of the water clip, if one exists, is linked as the reflection.
 */
package landscape.scenery

import geometry.Rect2
import curve.ColorStop
import gradient.Gradient
import util.Interpolator
import water.BaseWaterPart
import water.WaterSheet
import water.WaterType
import weather2.WeatherStage
import kotlin.math.abs

class WaterPartsLayer : BaseWaterPart("water_mc/waterPart_mc", null) {
    companion object {
        /**
         * Given as x, y, width and height, and multiplied by pixels per meter in setupWaterSheets.
         */
        private val WATER_BOUNDS = Rect2(330f, 0f, 690f, 75f)
    }

    private val waterSpeedCurve: Gradient
    init {
        // Keyed by absolute wind speed: 0.002 at 0, a peak of 0.004 at 10, and 0.001 at 15.
        val p0 = ColorStop(0f, 0.002f)
        val p1 = ColorStop(10f, 0.004f)
        val p2 = ColorStop(15f, 0.001f)
        val ds = arrayOf(p0, p1, p2)
        waterSpeedCurve = Gradient(ds)
        setWaterType(WaterType.RIVER)
    }

    private fun computeFlowSpeed(): Float {
        val wStrength = getLandscapeContext().getWindSpeed()
        // The sign of the wind is dropped. A wind of −10 maps to 0.4 + 0.3 × 10/20 = 0.55.
        return Interpolator.map(abs(wStrength), 0f, 20f, 0.4f, 0.7f)
    }


    private fun computeWaterAlpha(): Float {
        val wStrength = getLandscapeContext().getWindSpeed()
        // Frozen water gets zero alpha whatever the wind.
        if (isFrozen()) {
            return 0f
        }
        val wp = abs(wStrength)
        // At a wind of 10: 0.004 × 0.15 = 0.0006. The cast throws if the gradient returns anything
        // other than a Float.
        val alpha = waterSpeedCurve.valueAt(wp) as Float
        return alpha * 0.15f
    }

    override fun onAttach() {
        super.onAttach()
        // Attaching without a water clip throws IllegalStateException.
        val holder = waterClip ?: error("Required value was null.")
        val reflection = holder.requireParent().getChildByNameOrNull("reflection_mc")
        if (reflection != null) {
            getSheets().setReflection(reflection)
            setReflectionDistance(400f)
        }
    }

    override fun setupWaterSheets() {
        val pixelsPerMeter = getPixelsPerMeter()
        val rect = Rect2(
            WATER_BOUNDS.x * pixelsPerMeter,
            WATER_BOUNDS.y * pixelsPerMeter,
            WATER_BOUNDS.width * pixelsPerMeter,
            WATER_BOUNDS.height * pixelsPerMeter,
        )
        getSheets().setBounds(rect)
        setDistanceRange(400f, 1500f)

        val sheetSprite = WeatherStage.getInstance().getTextureRepo().getWaterTextures().getSheetTexture()
        val sheet = WaterSheet(sheetSprite)
        getSheets().setMainSheet(sheet)
        sheet.setLineWidth(5f * pixelsPerMeter)
        sheet.duration = 1800L
        sheet.spread = 120f
        sheet.setDensity(120f)
        sheet.setStartY(210f * pixelsPerMeter)
        sheet.setX(500f * pixelsPerMeter)
        sheet.setRangeWidth(700f * pixelsPerMeter)
        sheet.setMinLength(100f)
        sheet.setMaxLength(420f)

        // The copy narrows the range to 40 m and the spread to 20, and keeps the main sheet's
        // other settings.
        if (hasSecondSheet) {
            val sheet2 = copySheet(sheet)
            sheet2.setRangeWidth(40f * pixelsPerMeter)
            sheet2.setMaxLength(420f)
            sheet2.spread = 20f
            getSheets().addSheet(sheet2)
        }
    }

    override fun updateSheet(msheet: WaterSheet) {
        // This alpha is four times the main-sheet alpha set in updateSheetAnim. At a wind of 10
        // that gives 0.0024 against 0.0006.
        val alpha = computeWaterAlpha() * 4f
        msheet.setAlphaFactor(alpha)
        msheet.setFlowSpeed(computeFlowSpeed())
    }

    override fun updateSheetAnim() {
        val sheet = getSheets().getMainSheet() ?: error("Required value was null.")
        val alpha = computeWaterAlpha()
        sheet.setAlphaFactor(alpha)
        sheet.setFlowSpeed(computeFlowSpeed())
    }
}
