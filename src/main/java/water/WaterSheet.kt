package water

import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.MpTexture
import rs.lib.mp.pixi.SubTextureImage
import rs.lib.mp.pixi.TextureRegion
import kotlin.math.PI
import kotlin.math.sin

/**
 * One rippling sheet of a water surface: the water texture stretched over [sheetWidth] and
 * centred on x, lying at horizonY; it bobs by the wave height over one [period] (ms) and drifts
 * sideways at [speed] pixels a second, wrapping every wave length.
 */
class WaterSheet(private val texture: MpTexture?) : DisplayObjectContainer() {
    var period = 1000
    var speed = 0f
    private var waveLength = 1f
    private var phaseShift = 0f
    private var horizonY = 0f
    private var sheetWidth = 0f
    private var depth = 0f
    private var distance = Float.NaN
    private var waveHeight = 0f
    private var alphaFactor = 1f
    private var time = 0L
    private var flowSpeed = 1f
    private var minLength = 0f
    private val image: SubTextureImage? = texture?.let { SubTextureImage(TextureRegion(it)) }

    init {
        image?.let { addChild(it) }
    }

    fun setWaveLength(value: Float) {
        waveLength = value
    }

    /** Phase of the wave in degrees. */
    fun setPhaseShift(value: Float) {
        phaseShift = value
    }

    fun setHorizonY(value: Float) {
        horizonY = value
    }

    fun setSheetWidth(value: Float) {
        sheetWidth = value
    }

    /** Depth of the sheet (z from its near to its far edge); the waves grow with it. */
    fun setDepth(value: Float) {
        depth = value
    }

    fun setDistance(value: Float) {
        distance = value
        pseudoZ = value
    }

    fun setWaveHeight(value: Float) {
        waveHeight = value
    }

    fun setAlphaFactor(value: Float) {
        alphaFactor = value
    }

    /** A sheet with the same settings. */
    fun copy(): WaterSheet {
        val s = WaterSheet(texture)
        s.period = period
        s.speed = speed
        s.x = x
        s.waveLength = waveLength
        s.phaseShift = phaseShift
        s.horizonY = horizonY
        s.sheetWidth = sheetWidth
        s.depth = depth
        s.setDistance(distance)
        s.waveHeight = waveHeight
        s.alphaFactor = alphaFactor
        s.flowSpeed = flowSpeed
        s.minLength = minLength
        return s
    }

    fun tick(dt: Long) {
        time += dt
        val img = image ?: return
        val angle = 2 * PI * (time % period) / period + phaseShift * PI / 180
        val drift = if (waveLength > 0f) (time * speed * flowSpeed / 1000f) % waveLength else 0f
        img.setSize(sheetWidth, img.height)
        img.x = -sheetWidth / 2 + drift
        img.y = horizonY + waveHeight * maxOf(depth, minLength) * sin(angle).toFloat()
        alpha = alphaFactor
    }

    // The river layer's names for the same settings.
    fun setLineWidth(value: Float) = setWaveLength(value)

    fun setDensity(value: Float) = setPhaseShift(value)

    fun setStartY(value: Float) = setHorizonY(value)

    fun setRangeWidth(value: Float) = setSheetWidth(value)

    /** Period of the wave, ms ([period]). */
    var duration: Long
        get() = period.toLong()
        set(value) {
            period = value.toInt()
        }

    /** Sideways drift, pixels a second ([speed]). */
    var spread: Float
        get() = speed
        set(value) {
            speed = value
        }

    /** The depth the waves grow by ([setDepth]), at least [setMinLength]'s. */
    fun setMaxLength(value: Float) = setDepth(value)

    fun setMinLength(value: Float) {
        minLength = value
    }

    /** A factor on the drift [speed]. */
    fun setFlowSpeed(value: Float) {
        flowSpeed = value
    }
}
