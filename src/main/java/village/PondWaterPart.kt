/*
 * Drives the pond's water surface. createSheets lays out one main wave sheet, plus a narrower and
 * slower clone when a second sheet is wanted. The update hooks then set each sheet's wave height
 * and alpha from the current wind speed, and wave height is zero at night.
 */
package village

import geometry.Rect2
import curve.ColorStop
import interpolation.Gradient
import kotlin.math.abs
import util.Interpolator
import water.WaterMode
import water.WaterPart
import water.WaterSheet
import weather2.WeatherStage

class PondWaterPart : WaterPart("pond_water/water_part", null) {

    companion object {
        private val BASE_BOUNDS = Rect2(0f, 0f, 330f, 40f)
    }

    // Wave amplitude by wind speed
    private val waveCurve = Gradient(
        ColorStop(0f, 0.002f),
        ColorStop(10f, 0.004f),
        ColorStop(15f, 0.001f),
    )

    /**
     * Only the wind's magnitude counts, so winds from either direction give the same alpha.
     */
    private val windAlpha: Float
        get() {
            val wind = context.weather.current.windSpeed
            return Interpolator.interpolate(abs(wind), 0.0f, 20f, 0.4f, 0.7f)
        }

    private val waveHeight: Float
        get() {
            val wind = context.weather.current.windSpeed
            if (isNight) return 0f
            // At the stop for wind 10 this gives 0.004 × 0.03 = 0.00012.
            return waveCurve.evaluate(abs(wind)) as Float * 0.03f
        }

    init {
        setMode(WaterMode.POND)
    }

    override fun onAttach() {
        super.onAttach()
        val container = getContainer()
        // The reflection is set up only when a child named topReflection exists in the container's
        // parent.
        val topReflection = container.requireParent().getChildByNameOrNull("topReflection")
        if (topReflection != null) {
            waterLayer.setReflection(topReflection)
            setReflectionZ(1140f)
        }
    }

    override fun createSheets() {
        val s = vectorScale
        // Base bounds scaled by vectorScale; for example, s = 2 gives a 660 × 80 rectangle.
        val r = Rect2(BASE_BOUNDS.x * s, BASE_BOUNDS.y * s, BASE_BOUNDS.width * s, BASE_BOUNDS.height * s)
        waterLayer.setBounds(r)
        setDepthRange(1040f, 1140f)
        val atlas = (requireStage() as WeatherStage).textureRepo.waveTextureTask.texture
        val msheet = WaterSheet(atlas)
        waterLayer.setMainSheet(msheet)
        msheet.setWaveLength(5f * s)
        msheet.period = 1800
        msheet.speed = 120f
        msheet.setPhaseShift(120f)
        msheet.setHorizonY(210f * s)
        // 165 is half the 330 base width, so the sheet's x lies at the middle of the scaled
        // bounds.
        msheet.x = 165f * s
        msheet.setSheetWidth(330 * s)
        msheet.setDepth(300f)
        msheet.setDistance(920f)


        if (hasSecondSheet) {
            val sheet2 = cloneSheet(msheet)
            sheet2.setSheetWidth(40f * s)
            sheet2.setDistance(920f)
            sheet2.speed = 20f
            waterLayer.addSheet(sheet2)
        }
    }

    override fun updateSheet(msheet: WaterSheet) {
        // This hook applies 2.5 times the wave height that updateMainSheet uses.
        msheet.setWaveHeight(waveHeight * 2.5f)
        msheet.setAlphaFactor(windAlpha)
    }

    override fun updateMainSheet() {
        // createSheets must have set a main sheet before this runs, or it throws.
        val msheet = waterLayer.getMainSheet() ?: throw IllegalStateException("Required value was null.")
        msheet.setWaveHeight(waveHeight)
        msheet.setAlphaFactor(windAlpha)
    }
}
