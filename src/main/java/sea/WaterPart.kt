/*
 * Sets up the sea's animated wave sheets and a looping waves sound. createWaves builds one main
 * sheet and, when there is a moon, a shallow moon sheet. The per-sheet update hooks set speed and
 * a wind-driven alpha, and the last-sheet update also refreshes whether the loop is muted. The
 * loop is loaded in onInit, started on attach and stopped on dispose.
 */
package sea

import app.sea.base.BeaconLandscapePart
import app.sea.base.WaveSheet
import geometry.Rect2
import sound.AudioHandle
import sound.SoundManager
import util.Interpolator
import weather2.WeatherStage

class WaterPart: BeaconLandscapePart("waterPart_mc", "beacon_mc") {
    private lateinit var soundLoop: AudioHandle

    override fun createWaves() {
        // waveBounds is in metres and is converted to pixels before it is set on the container.
        val ppm = pixelsPerMeter
        val wb = Rect2(
            waveBounds.x * ppm,
            waveBounds.y * ppm,
            waveBounds.width * ppm,
            waveBounds.height * ppm
        )
        waveContainer().setBounds(wb)
        setWaveRange(400f, 1500f)
        val texture = WeatherStage.getTextureRepo().getTexture()
        val waves = WaveSheet(texture).apply {
            setName ("sea wave sheet")
        }
        waveContainer().addWaveSheet(waves)
        waves.apply {
            setAmplitude(6f * pixelsPerMeter)
            period = 2000L
            phase = 20f
            setWavelength(200f)
            setSegmentLength(300f * pixelsPerMeter)
            setX(500f * pixelsPerMeter)
            setDepth(400f * pixelsPerMeter)
            setSheetHeight(400f)
            setZOffset(1700f)
        }

        if (hasMoon) {
            val moonWaves = createMoonSheet(waves)
            moonWaves.setName("sea Moon wave sheet")
            moonWaves.setDepth(20f * pixelsPerMeter)
            moonWaves.setZOffset(1700f)
            waveContainer().addMoonSheet(moonWaves)
        }
    }

    override fun updateWaveSheet(sheet: WaveSheet) {
        val v = context.windSpeed()
        // Wind speed is squared, so the input range of 0 to 20*20 covers wind speeds from 0 to 20
        // of either sign.
        val alpha = Interpolator.interpolate(v * v, 0f, (20f * 20f), 0.4f, 0.7f )
        val speed = 0.0005f
        sheet.setSpeed(speed)
        sheet.setAlpha(alpha)
    }

    override fun updateLastSheet() {
        val waves = waveContainer().lastSheet() ?: return
        val wind = context.windSpeed()
        val alpha = Interpolator.interpolate(wind * wind, 0f, (20f * 20f), 0.5f, 1f )
        val speed = 0.00004f
        waves.setSpeed(speed)
        waves.setAlpha(alpha)
        updateSoundVolume()
    }

    private fun updateSoundVolume() {
        val wind = context.weatherState().wind.speed()
        // Muted when the part is not playing, or when the wind is a number at or below -2. A NaN
        // wind leaves the loop audible while the part plays.
        val mute = !isPlaying() || !wind.isNaN() && wind <= -2.0f
        soundLoop.setMuted(mute)
    }

    override fun onAttach() {
        super.onAttach()
        // onInit must have run first, since soundLoop is lateinit.
        soundLoop.play()
        soundLoop.setMuted(!isPlaying())
        updateSoundVolume()
    }

    override fun onDispose() {
        soundLoop.stop()
    }

    override fun onInit() {
        super.onInit()
        soundLoop = SoundManager.load(settings, "core/waves_loop.ogg")
        soundLoop.setVolume(1.0f)
    }

    override fun onSetVisible(value: Boolean) {
        super.onSetVisible(value)
        updateSoundVolume()
    }

    companion object {
        private val waveBounds = Rect2(0f, 10f, 1200f, 79f)
    }
}
