package app.sea.base

import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.MpTexture

/**
 * A sheet of sea waves drawn with [texture]: rows of waves [wavelength] apart swell by [amplitude]
 * with a [period] (ms) and drift by [speed] (wave lengths per ms); [depth] and [zOffset] place it in
 * the sea's depth, [segmentLength] and [sheetHeight] size it.
 */
class WaveSheet(val texture: MpTexture?) : DisplayObjectContainer() {
    var amplitude = 0f
        private set
    var period = 1000L
    var phase = 0f
    var wavelength = 1f
        private set
    var segmentLength = 0f
        private set
    var depth = 0f
        private set
    var sheetHeight = 0f
        private set
    var zOffset = 0f
        private set
    var speed = 0f
        private set

    /** How far the waves have drifted, in wave lengths (0..1). */
    var drift = 0f
        private set

    /** The swell now: the sheet's vertical offset, px. */
    var swell = 0f
        private set

    private var time = 0L

    @JvmName("setAmplitudeValue")
    fun setAmplitude(value: Float) {
        amplitude = value
    }

    @JvmName("setWavelengthValue")
    fun setWavelength(value: Float) {
        wavelength = value
    }

    @JvmName("setSegmentLengthValue")
    fun setSegmentLength(value: Float) {
        segmentLength = value
    }

    @JvmName("setDepthValue")
    fun setDepth(value: Float) {
        depth = value
    }

    @JvmName("setSheetHeightValue")
    fun setSheetHeight(value: Float) {
        sheetHeight = value
    }

    @JvmName("setZOffsetValue")
    fun setZOffset(value: Float) {
        zOffset = value
    }

    @JvmName("setSpeedValue")
    fun setSpeed(value: Float) {
        speed = value
    }

    /** Moves the waves on by [dt] ms. */
    fun tick(dt: Long) {
        time += dt
        drift = (drift + speed * dt) % 1f
        swell = amplitude * kotlin.math.sin((2 * Math.PI * (time.toDouble() / period + phase / 360.0))).toFloat()
        y = depth + swell
    }

    /** A sheet with this sheet's settings (the moon's path on the water copies the sea's). */
    fun copy(): WaveSheet = WaveSheet(texture).also {
        it.amplitude = amplitude; it.period = period; it.phase = phase; it.wavelength = wavelength
        it.segmentLength = segmentLength; it.depth = depth; it.sheetHeight = sheetHeight
        it.zOffset = zOffset; it.speed = speed; it.x = x
    }
}
