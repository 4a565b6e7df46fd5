/*
 * SkyModel keeps the sky's view size, offsets, scale and sun settings, and works out where the sun
 * sits and what colour the sky is at a given height. Setters, delegate handlers and the context
 * listener all record flags in one shared DebugState obtained through getPendingChanges, which
 * also calls the Invalidator; validate(), the Invalidator's callback, then sends that state as a
 * single "change" DataEvent on eventDispatcher and clears it. The sun position comes from two
 * separate paths: getSunPosition uses a linear mapping of compressed elevation, and
 * computeSunPixelPosition uses a four-stop curve. Sky colours come from a gradient that
 * temperatureCurves builds and that is blended with the mist gradient. That gradient stays cached
 * until a context delta clears it. The constructor registers a listener on landscapeContext, and
 * only dispose() removes it.
 */
package app.sky

import color.ColorAlpha
import color.ColorConverter
import debug.DebugFlags
import time.units.DelegateFactory
import geometry.Point2
import gradient.GradientPoint
import gradient.GradientUtils
import id.LandscapeContext
import scene.UpdateDelta
import curve.ColorStop
import curve.CurveBase
import rs.core.analyticsAssert
import rs.core.event.BooleanSignal
import rs.core.event.DataEvent
import rs.core.event.DeltaEvent
import rs.core.event.EventListener
import rs.core.severe
import rs.core.thread.Invalidator
import time.CalendarFactory
import time.Clock
import animation.Tween
import runtime.ValueWrapper
import java.util.Calendar
import kotlin.math.max
import kotlin.math.min

class SkyModel(
    val landscapeContext: LandscapeContext
) {
    val eventDispatcher = BooleanSignal()

    var offsetY = 0f
        private set
    var offsetX = 0f
        private set

    /**
     * Null means nothing has been recorded since the last validate(). Only getPendingChanges
     * creates it, and validate() sets it back to null.
     */
    private var pendingChanges: DebugState? = null

    /**
     * Filled by getGradientPoints and returned by reference. contextListener resets it to null
     * when the astro data, weather or landscape changes, or when the whole context changes.
     */
    private var gradientCache: ArrayList<GradientPoint>? = null

    private val validator = Invalidator(::validate, "SkyModel.validate()")

    /**
     * Stays -1 until setSize accepts a size, and setSize never accepts a width that is zero,
     * negative or NaN.
     */
    var width = -1f
        private set

    var height = -1f
        private set

    var skyHeightRatio = Float.NaN

    /** Height of the whole sky, also behind the landscape (auto-masked skies); NaN until set. */
    var fullHeight = Float.NaN
        set(value) {
            // NaN never equals NaN, so assigning NaN while the field is already NaN passes this
            // check and marks size as changed each time. The same holds for maxSize.
            if (field == value) return
            field = value
            getPendingChanges().size = true
        }

    /** The larger side of the view, in sky units. */
    var maxSize = Float.NaN
        set(value) {
            if (field == value) return
            field = value
            getPendingChanges().size = true
        }

    /** Scale of what is drawn in the sky (sun, moon, stars) against the view size. */
    var contentScale = 1f
        set(value) {
            if (field == value) return
            field = value
            getPendingChanges().size = true
        }

    /**
     * Used as the range given to compressElevation and as the divisor in getSunYForAltitude, so a
     * compressed elevation of 20 reaches the top of that linear scale.
     */
    private val horizonAngle = 20f

    var cachedSunPoint: Point2? = null

    var enabled = true

    var showSkyBelowHorizon by DelegateFactory.observable(true, ::markHorizonChanged)

    var whiteAlpha by DelegateFactory.observable(1f, ::markWhiteAlphaChanged)

    var debugSunElevation by DelegateFactory.observable(Float.NaN, ::applyDebugSunElevation)

    /**
     * Routes the tween's reads and writes through the whiteAlpha property, so each animated value
     * goes through its observable delegate and markWhiteAlphaChanged.
     */
    val whiteAlphaSource = Tween(object : ValueWrapper<Float> {
        override fun get(): Float = whiteAlpha

        override fun set(value: Float) {
            whiteAlpha = value
        }
    })

    var location = landscapeContext

    /**
     * While this is NaN, getSunXForAzimuth2 spreads the sun over the full width; any other value
     * narrows that span and centres it.
     */
    private var sunWidthOverride = Float.NaN

    /**
     * Serves as the key of the top stop in getSunYInterpolated. updateLocationInfo replaces it and
     * raises any result below 10 up to 10.
     */
    private var sunVerticalAngleRange = 40f

    /**
     * getSunYInterpolated rewrites all four keys and values before each interpolation, so lookups
     * never see the values given here.
     */
    private val stops = CurveBase(
        arrayOf(
            ColorStop(0f, 0),
            ColorStop(0f, 0f),
            ColorStop(0f, 0f),
            ColorStop(0f, 0f)
        )
    )

    val temperatureCurves = TemperatureCurves()

    private val shadowCurve = ShadowCurve()

    private val colorTempCurve = ColorTempCurve()

    private val exposureCurve = ExposureCurve()

    var scale by DelegateFactory.observable(1f, ::markScaleChanged)

    @Suppress("unused")
    val isCloudsVisible by DelegateFactory.observable(true, ::markCloudsChanged)

    val overcastForeground by DelegateFactory.observable(0xE0E0E0, ::markOvercastForegroundChanged)

    val overcastBackground by DelegateFactory.observable(0x9DAAB2, ::markOvercastBackgroundChanged)

    val minimalOvercastSheetLight by DelegateFactory.observable(0f, ::markSheetChanged)

    val cloudsSunOcclusion by DelegateFactory.observable(1f, ::markOcclusionChanged)

    /**
     * When this is non-null, computeSunPixelPosition copies it and returns without computing
     * anything.
     */
    var screenshotSunPoint by DelegateFactory.observable<Point2?>(null, ::ensurePendingChanges)

    private fun markCloudsChanged(newValue: Boolean) {
        getPendingChanges().all = true
    }

    private fun markSheetChanged(value: Float) {
        getPendingChanges().all = true
    }

    private fun markOvercastBackgroundChanged(value: Int) {
        getPendingChanges().all = true
    }

    private fun markOvercastForegroundChanged(value: Int) {
        getPendingChanges().all = true
    }

    private fun markScaleChanged(newValue: Float) {
        getPendingChanges().size = true
    }

    /**
     * Sets no flag, but creating the pending state is enough to make the next validate() dispatch
     * an event.
     */
    private fun ensurePendingChanges(s: Point2?) {
        getPendingChanges()
    }

    private fun markOcclusionChanged(value: Float) {
        getPendingChanges().extra = true
    }

    var cachedHorizonBrightness = Float.NaN

    /**
     * Records a change and then flushes the validator at once, instead of waiting for a later
     * validation.
     */
    private fun applyDebugSunElevation(newValue: Float) {
        getPendingChanges()
        requestRedraw()
    }

    private val colorBuffer = ColorAlpha()

    private fun markHorizonChanged(newValue: Boolean) {
        getPendingChanges().all = true
    }

    private fun markWhiteAlphaChanged(value: Float) {
        getPendingChanges().all = true
    }

    private val contextListener = object : EventListener<DeltaEvent> {
        override fun onEvent(value: DeltaEvent) {
            // This cast throws if the event carries any delta type other than UpdateDelta.
            val delta = value.delta as UpdateDelta
            val changes = getPendingChanges()
            changes.contextDelta = delta
            val momentDelta = delta.momentDelta
            if (delta.all || momentDelta != null && momentDelta.astroChanged) {
                gradientCache = null
            }

            if (delta.weather || delta.landscape) {
                changes.mist = true
                gradientCache = null
            }

            val locationDelta = momentDelta?.locationDelta
            // Location info is recomputed when delta.all, momentDelta.all or delta.day is set,
            // when locationDelta.all is set, or when locationDelta carries an infoDelta.
            if (delta.all || momentDelta != null && momentDelta.all || delta.day || momentDelta != null && locationDelta != null && locationDelta.all || momentDelta != null && locationDelta != null && locationDelta.infoDelta != null) {
                updateLocationInfo()
            }
        }
    }

    /**
     * Declared after every other stored property, so SkyMistCover receives this with all of those
     * properties already initialised.
     */
    val mistCover = SkyMistCover(this)

    init {
        updateLocationInfo()
        // The listener stays registered until dispose() runs.
        landscapeContext.onChange.add(contextListener)
    }

    private fun scaleAngleToHeight(angle: Float): Float {
        return 66f * (shadowCurve.interpolate(angle) as Float)
    }

    /**
     * Builds a curve of y against elevation: about -0.83 maps to horizonY, 0 to height, 8 to
     * height - 66, and sunVerticalAngleRange to the top offset.
     */
    private fun getSunYInterpolated(elevation: Double): Float {
        val initialSkyOffsetY = if (debugSunElevation.isNaN()) {
            // Caps the top stop at height - 132. For example, height 500, skyOffsetY 400 and scale
            // 1 give min(400, 368) = 368.
            min(landscapeContext.skyOffsetY / scale, height - 132f)
        } else 0f

        val scaleAngle = scaleAngleToHeight(-0.8333333f)

        val horizonY = height + scaleAngle / 2f
        val angle = sunVerticalAngleRange
        stops.keys.set(0, -0.8333333f)
        stops.values.set(0, horizonY)
        stops.keys.set(1, 0f)
        stops.values.set(1, height)
        stops.keys.set(2, 8f)
        stops.values.set(2, height - 66f)
        stops.keys.set(3, angle)
        stops.values.set(3, initialSkyOffsetY)

        // below the horizon the position is extrapolated linearly
        val horizontAngle = (-0.8333333f).toDouble()
        if (elevation < horizontAngle) {
            // Uses the slope of the line from horizonY to the top stop across the whole range.
            // With height 500, horizonY 510, top 0 and range 40, an elevation of -10.83 gives 510
            // + 10 * 510 / 40.83 ≈ 635, which is below the view.
            return (horizonY - (elevation - horizontAngle) * (horizonY - initialSkyOffsetY) / (angle - -0.8333333f)).toFloat()
        }

        return stops.interpolate(elevation.toFloat()) as Float
    }

    private fun updateLocationInfo() {
        val landscapeInfo = landscapeContext
        val locationModel = landscapeInfo.locationModel
        val sunCalculator = locationModel.astro()

        val model = location
        val momentWeather = model.moment
        val time = momentWeather.localTime
        val calendar = CalendarFactory.create()
        calendar.setTimeInMillis(time)
        // Moves the moment's local time to hour 12 of its day and then converts that to UTC with
        // the moment's time zone, so the angle range is computed for that day's noon.
        calendar.set(Calendar.HOUR_OF_DAY, 12)
        val noonUtcMoment = Clock.toUtc(calendar.getTimeInMillis(), momentWeather.timeZone)

        sunCalculator.setGmt(noonUtcMoment)

        val info = locationModel.info()
        if (info != null) {
            val sunRiseSetInfo = sunCalculator.compute(info.getEarthPosition())
            // setSunVerticalAngleRange rejects values outside 1 to 90 and keeps the old range. A
            // result of 5 is first stored and then raised to 10 by the next line. If info is null,
            // nothing changes.
            setSunVerticalAngleRange(sunRiseSetInfo.value.toFloat())
            if (sunVerticalAngleRange < 10f) {
                setSunVerticalAngleRange(10f)
            }
        }
    }

    fun validate() {
        val changes = pendingChanges ?: return
        val event = DataEvent("change", changes)
        // Cleared before dispatch, so a listener that calls getPendingChanges during dispatch
        // starts a new batch instead of changing the state being sent.
        pendingChanges = null
        eventDispatcher.dispatch(event)
    }

    fun getHorizonBrightness(): Float {
        if (!cachedHorizonBrightness.isNaN()) {
            return cachedHorizonBrightness
        }

        // Uses the compressed elevation and ignores debugSunElevation. The final result is 64
        // times the exposure curve's value.
        val sunAltitude = getSunElevation().toDouble()
        val value = exposureCurve.interpolate(sunAltitude.toFloat()) as Float
        return 64f * value
    }

    /**
     * @param point is the result receiver
     * @return unscaled coordinates in the sky
     */
    fun getSunPosition(point: Point2): Point2 {
        val cached = cachedSunPoint
        if (cached != null) {
            point.values[0] = cached.values[0]
            point.values[1] = cached.values[1]
            return point
        }
        // This path reads the sun's azimuth and elevation, as computeSunPixelPosition does.
        val azimuth = location.getPositions().sun.azimuth
        val elevation = getSunElevation()
        val x = azimuthToX(azimuth)
        point.values[0] = x
        val sunY = getSunYForAltitude(elevation.toDouble())
        point.values[1] = sunY
        return point
    }

    /**
     * Linear in elevation: y = height - D * elevation / 20, where D = max(132, height - skyOffsetY
     * / scale - 33). For example, height 600, skyOffsetY 100 and scale 1 give D = 467, so an
     * elevation of 10 puts y at 366.5.
     */
    fun getSunYForAltitude(elevation: Double): Float {
        val limit = landscapeContext.skyOffsetY / scale + 33f
        val defaultSkyOffsetY = max(132f, height - limit)
        val result = defaultSkyOffsetY * (elevation / horizonAngle)
        return height - result.toFloat()
    }

    fun getSunPositionScaled(point: Point2): Point2 {
        getSunPosition(point)
        point.values[0] *= scale
        point.values[1] *= scale
        return point
    }

    /**
     * Calls invalidate on every call, even when the pending state already exists and the caller
     * only reads it.
     */
    fun getPendingChanges(): DebugState {
        if (pendingChanges == null) pendingChanges = DebugState()
        validator.invalidate()
        return pendingChanges!!
    }

    fun requestRedraw() {
        validator.flush()
    }

    fun requestMistUpdate() {
        getPendingChanges().mist = true
    }

    fun setOffset(offsetX: Float, offsetY: Float) {
        if (this.offsetX == offsetX && this.offsetY == offsetY) {
            return
        }

        this.offsetX = offsetX
        this.offsetY = offsetY

        getPendingChanges().setEnabled(true)
    }

    /**
     * Reads the live sun elevation, not debugSunElevation, and compresses it against horizonAngle.
     */
    fun getSunElevation(): Float {
        val noonElevation = location.getPositions().sun.elevation

        return compressElevation(noonElevation, horizonAngle).toFloat()
    }

    fun setSize(width: Float, height: Float) {
        if (width.isNaN() || width <= 0) {
            analyticsAssert("SkyModel.setSize(), unexpected width", "width=$width")
            return
        }

        // Height is only checked when DebugFlags.isDebug is set. Otherwise a zero or NaN height is
        // stored, and getSkyColorForAlpha handles the zero case.
        if (DebugFlags.isDebug && (height.isNaN() || height <= 0)) {
            analyticsAssert("SkyModel.setSize(), unexpected height", "height=$height")
            return
        }

        if (this.width == width && this.height == height) {
            return
        }

        this.width = width
        this.height = height
        getPendingChanges().size = true
        mistCover.invalidate()
    }

    /**
     * Uses the linear getSunYForAltitude path, not the curve used by computeSunPixelPosition.
     */
    fun getSkyColorAtSun(): Int {
        val defaultSunY = getSunYForAltitude(getSunElevation().toDouble())
        return getSkyColorForAlpha(defaultSunY)
    }

    fun setSunWidthOverride(value: Float) {
        if (sunWidthOverride == value) {
            return
        }

        sunWidthOverride = value
    }

    fun getScaledSunAngle(): Float {
        return scaleAngleToHeight(getSunAltitude())
    }

    fun getColorTemperature(): Int {
        val elevation = getSunAltitude()
        return colorTempCurve.interpolate(elevation) as Int
    }

    /**
     * Every method that calls this honours the debug override, while getSunElevation does not.
     */
    fun getSunAltitude(): Float {
        return if (!debugSunElevation.isNaN()) debugSunElevation else location.getPositions().sun.elevation.toFloat()
    }

    fun getGradientColor(ratio: Int): Int {
        if (ratio < 0 || ratio > 255) {
            throw RuntimeException("ratio is out of range, ratio=$ratio")
        }

        val points = getGradientPoints()

        val size = points.size

        var start: GradientPoint? = null
        for (i in 0 until size) {
            val point = points[i]
            if (ratio <= point.position) {
                if (start == null) return point.color
                // The share of the way from the earlier point to this one.
                val alpha = (ratio - start.position) / (point.position - start.position)
                return ColorConverter.blend(start.color, point.color, alpha)
            }

            start = point
        }

        // Returned when ratio lies beyond every point's position, and also when the gradient is
        // empty.
        return -1
    }

    fun getSkyColorForAlpha(alpha: Float): Int {
        if (height == 0f) {
            return 0xFFFFFF
        }

        // Despite its name, alpha is treated as a y coordinate. With height 400, y 100 gives a
        // ratio of 0.25, which scales to 63.75 on the 0 to 255 gradient scale.
        var ratio = alpha / height
        if (ratio < 0) {
            ratio = 0f
        } else if (ratio > 1) {
            ratio = 1f
        }

        ratio *= 255

        val mistColor = GradientUtils.sample(getGradientPoints(), ratio, colorBuffer)
        if (mistColor == null) {
            severe("alphaColor is null")
            return 0xFFFFFF
        }

        return mistColor.color
    }

    fun getGradientPoints(): ArrayList<GradientPoint> {
        landscapeContext.stage.threadController.checkThread()

        var result = gradientCache
        if (result != null) {
            return result
        }

        landscapeContext.stage.threadController.checkThread()

        val location = location
        // Built from the raw live sun elevation, neither compressed nor overridden by debug.
        result = temperatureCurves.getGradient(location.getPositions().sun.elevation.toFloat()) as ArrayList<GradientPoint>

        val gradient = mistCover.updateGradient()
        if (gradient != null) {
            // Recolours each point in place by blending in the mist colour sampled at the same
            // position, weighted by that sample's alpha.
            for (point in result) {
                GradientUtils.sample(gradient, point.position, colorBuffer)
                val color = ColorConverter.blend(point.color, colorBuffer.color, colorBuffer.alpha)
                point.color = color
            }
        }

        gradientCache = result
        return result
    }

    /**
     * With latitude above 0, x = width * azimuth / 360; otherwise the azimuth is first shifted by
     * 180. For example, width 360 and azimuth 90 give x 90 in the north and 270 in the south. It
     * throws when location info is missing.
     */
    private fun azimuthToX(azimuth: Double): Float {
        val x: Double
        val info = location.locationModel.info() ?: throw IllegalStateException("Required value was null.")

        val location = info.getEarthPosition()
        x = if (location.latitude > 0) {
            width * azimuth / 360
        } else {
            width * ((azimuth + 180) % 360) / 360
        }
        return x.toFloat()
    }

    /**
     * Returns NaN when width is still NaN or location info is missing. For example, width 1000,
     * override 800 and azimuth 180 in the north give 100 + 800 * 0.5 = 500.
     */
    private fun getSunXForAzimuth2(azimuth: Float): Float {
        if (width.isNaN()) {
            severe("getSunXForAzimuth(), getWidth() is undefined")
            return Float.NaN
        }

        val info = location.locationModel.info()
        if (info == null) {
            severe("getSunXForAzimuth(), Location.info missing")
            return Float.NaN
        }

        val location = info.getEarthPosition()
        val multiplier = if (location.latitude > 0) {
            azimuth
        } else {
            (azimuth + 180) % 360
        }

        val ratio = multiplier / 360f

        var circleW = width
        if (!sunWidthOverride.isNaN()) {
            circleW = sunWidthOverride
        }

        // the circle is centered horizontally within the width
        return (width - circleW) / 2 + circleW * ratio
    }

    private fun setSunVerticalAngleRange(angle: Float) {
        if (angle < 1f || angle > 90f) {
            severe("ClassicSkyPart, sunVerticalAngleRange.set(), the angle is invalid, angle=$angle")
            return
        }
        sunVerticalAngleRange = angle
    }

    /**
     * With range 20, elevations up to 15 stay as they are, and 15 to 90 is squeezed linearly into
     * 15 to 20. For example, 52.5 becomes 15 + 5 * 37.5 / 75 = 17.5, and negative values pass
     * through unchanged.
     */
    private fun compressElevation(elevation: Double, range: Float): Double {
        var result = elevation

        val limitAngle = 90f
        if (result > limitAngle) {
            severe("elevation > 90, value=$result")
            result = limitAngle.toDouble()
        }

        val flattenAngle = 3 * range / 4
        val verticalSpace = range * 1 / 4

        // elevations above three quarters of the range are squeezed into its last quarter
        return if (result > flattenAngle) flattenAngle + verticalSpace * (result - flattenAngle) / (limitAngle - flattenAngle) else result
    }

    fun getScaledSunPositionPixels(point: Point2): Point2 {
        computeSunPixelPosition(point)
        point.values[0] *= scale
        point.values[1] *= scale
        return point
    }

    fun computeSunPixelPosition(point: Point2): Point2 {
        val cached = screenshotSunPoint
        if (cached != null) {
            point.values[0] = cached.values[0]
            point.values[1] = cached.values[1]
            return point
        }

        val azimuth = location.getPositions().sun.azimuth
        val altitude = getSunAltitude()
        val x = getSunXForAzimuth2(azimuth.toFloat())
        point.values[0] = x
        val sunY = getSunYInterpolated(altitude.toDouble())
        point.values[1] = sunY
        return point
    }

    /**
     * True only when the cloud cover is exactly 1f.
     */
    fun isFullDaylight(): Boolean {
        val value = location.weather.sky.clouds.cover
        return value == 1f
    }

    fun isDaytimeSky(): Boolean {
        if (isFullDaylight()) {
            return false
        }

        val altitude = getSunAltitude()
        // Any altitude of -6 or higher counts as daytime unless the cover check above returned
        // first.
        if (altitude >= -6) {
            return true
        }

        return false
    }

    /**
     * Must be called to remove contextListener, because the constructor added it to
     * landscapeContext.onChange.
     */
    fun dispose() {
        landscapeContext.onChange.remove(contextListener)

        mistCover.dispose()

        if (whiteAlphaSource.isRunning) {
            whiteAlphaSource.cancel()
        }
    }

    companion object {
        fun atmosphericFade(value: Float): Float {
            val multiplier = 0.045529f
            // The product of 0.045529 and this curve reaches 1 at about value 1.0. At value 0 it
            // is 0.045529 * e^-0.2 ≈ 0.037, and the next line clamps the result to 0 to 1.
            val curve = Math.exp(value * 3.2894 - 0.2).toFloat()
            val result1 = min(1f, max(0f, curve * multiplier))
            return result1
        }
    }

    val context: LandscapeContext get() = landscapeContext

    /** How light the sky is, 0 (night) to 1 (the sun 6 degrees up or higher). */
    fun lightLevel(): Float = ((getSunAltitude() + 12f) / 18f).coerceIn(0f, 1f)

    /** The sky's colours from its top (y 0) to the horizon (y [height]). */
    fun colorGradient(): ColorGradient = ColorGradient()

    /**
     * An inner class that reads height and the gradient at call time, so one instance follows
     * later changes to size and cache.
     */
    inner class ColorGradient {
        /** The colour at [y] into [out]. */
        fun colorAt(y: Float, out: ColorAlpha): ColorAlpha {
            // A height of 0 or less maps every y to ratio 0, the first end of the gradient. When
            // sampling returns null, out comes back as it was.
            val ratio = if (height > 0) (y / height).coerceIn(0f, 1f) * 255 else 0f
            return GradientUtils.sample(getGradientPoints(), ratio, out) ?: out
        }
    }
}
