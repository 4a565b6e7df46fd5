/*
 * Runs a scripted village landscape sequence that moves the scene clock forward and then
 * completes. initialize sets the global clock to a fixed date at 06:40 local time and applies the
 * clock presets. It then switches the landscape, and in the switch callback it resets the moment,
 * records baseTime and loads weather files. Each timer update passes the frame delta to
 * updateFrame, which steps a phase counter (0 sets the track, 1 waits and starts a zoom, 2
 * advances the clock to the season's target hour, 3 waits and calls completePhase) and then
 * updates the finger overlay and the overlay layer alpha. hoursSince and hourToMillis depend on
 * baseTime, so hour values are only meaningful after the switch callback has run.
 */
package app.weather2

import app.releases.DecorVisibilityController
import app.timebar.SitTask
import app.screen2.overlayLayer
import action.Action
import geometry.Point2
import rs.core.log
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.SubTextureImage
import scene.ClockPreset
import time.Clock
import time.Timer
import debug.DebugFlags
import util.SystemTime
import util.interpolate
import village.VillageArena
import weather2.WeatherStage
import yo.lib.mp.model.landscape.LandscapeTransform

class SummerVillageLandscape (
    host: SlideshowController,
) : AbstractWeatherSwitchTask(host) {
    /**
     * Time at which the current phase began; phases 1 and 3 compare elapsed time against it, so it
     * is reset on every phase change.
     */
    private var phaseStartTime = 0L
    private var phase = 0
    private var animating: Boolean = false
    private lateinit var fingerImage: SubTextureImage
    private val season: String = "summer"
    private val summerHour = 13f
    private val autumnHour = 19.5f
    private val winterHour = 36f
    private var baseTime = 0L

    init {
        isDaySwitchEnabled = false
        setTitle("village_summer")
    }

    /**
     * Converts a scene timestamp to hours after baseTime, e.g. baseTime + 5400000 gives 1.5;
     * hourToMillis is the inverse, so 19.5 gives baseTime + 70200000.
     */
    private fun hoursSince(t: Long) = (t - baseTime)/3600000f
    private fun hourToMillis(h: Float) = (baseTime + (h * 3600000)).toLong()

    /**
     * Builds a zoomed transform whose pan is the distance from the viewport centre (x) and from
     * the bottom edge (y) to points 460 and 750 metres in, scaled; e.g. width 1000, pixelsPerMeter
     * 1 and scale 1.8 give x = (500 - 460) * 1.8 = 72.
     */
    private fun makeTransform(scale: Float): LandscapeTransform {
        val t = LandscapeTransform()
        val d = landscape.landscapeView.pixelsPerMeter
        t.scale = scale
        t.setPan(Point2(
                x = (landscape.viewportWidth / 2f - 460*d) * scale,
                y = (landscape.viewportHeight - 750*d) * scale))
        return t
    }

    /**
     * Long overload so update can pass frameTicker.deltaMs directly.
     */
    private fun updateFrame(droid: Long) = updateFrame(droid.toFloat())

    private fun updateFrame(droid: Float) {
        val controller = App.window()
        // stateTime measures the current phase, while totalTime measures time since the task
        // started and drives the finger and overlay fades.
        val stateTime = SystemTime.millis() - phaseStartTime
        val totalTime = SystemTime.millis() - startTime
        val moment = controller.session.mainMomentModel.moment
        log("state=$phase, stepMs=$stateTime")
        // t and h start from the moment's current time, and only phase 2 changes them.
        var t = moment.time
        var h = hoursSince(t)
        when (phase) {
            0 -> {
                landscape.setTrack(season)
                phase = 1
            }

            1 -> {
                // Summer waits 2000 ms scaled by DebugFlags.timeScale before zooming, while other
                // seasons pass through at once.
                if (stateTime > (if (season == "summer") 2000*DebugFlags.timeScale else 0*DebugFlags.timeScale)) {
                    if (season == "summer") animateTransform()
                    phase = 2
                    phaseStartTime = SystemTime.millis()
                }
            }

            2 -> {
                // advance time; the speed in minutes per second depends on the current hour
                val peakSpeed: Float
                val baseSpeed: Float
                // After 21h a different base/peak pair is chosen.
                if (h > 21f) {
                    peakSpeed = 780f
                    baseSpeed = 60f
                } else {
                    baseSpeed = 120f
                    peakSpeed = 300f
                }
                // Piecewise speed in scene minutes per real second; e.g. at h = 12 the band
                // between 11 and summerHour runs from peakSpeed 300 down to baseSpeed 120.
                val minuteSpeed = when {
                    h < 11f -> interpolate(h, 6.5f, 10f, baseSpeed, peakSpeed)
                    h < summerHour -> interpolate(h, 11f, summerHour, peakSpeed, baseSpeed)
                    h < autumnHour -> interpolate(h, summerHour, autumnHour, 900f, 60f)
                    h < 21f -> interpolate(h, autumnHour, 21f, 120f, 300f)
                    h < 22f -> interpolate(h, 21f, 22f, 300f, 240f)
                    h < 23f -> interpolate(h, 22f, 23f, 240f, 1200f)
                    else -> interpolate(h, 23f, winterHour, 1200f, 300f)
                }

                // minutes/s * 60000 ms/min * droid/1000 s gives scene milliseconds; e.g. 210 min/s
                // over a 16 ms frame with timeScale 1 adds 201600 ms, about 3.4 scene minutes.
                t += (minuteSpeed * 60000 * droid/1000 / DebugFlags.timeScale).toLong()
                h = hoursSince(t)
                log("realHour=$h")

                moment.time = t
                if (season == "summer") {
                    // Summer keeps the slightly overshot time, whereas autumn and winter snap
                    // moment.time back to their exact target hour.
                    if (h >= summerHour) {
                        phase = 7
                    }
                } else if (season == "autumn") {
                    if (h >= autumnHour) {
                        phase = 7
                        moment.time = hourToMillis(autumnHour)
                    }
                }
                else if (season == "winter") {
                    if (h >= winterHour) {
                        phase = 7
                        moment.time = hourToMillis(winterHour)
                    }
                }
                // The new time is committed before the model is invalidated and validation
                // scheduled, so the invalidation sees the updated moment.
                moment.commit()
                controller.session.mainMomentModel.invalidateAll()
                controller.session.mainMomentModel.scheduleValidate()
                log("realHour=$h")
                // Reaching the season's target hour (phase 7) leads to phase 3, whatever the
                // season.
                if (phase == 7) {
                    phase = 3
                    phaseStartTime = SystemTime.millis()
                }
            }

            3 -> {
                // Phase 3 calls completePhase on every frame once 2000 ms (scaled) have passed
                // since the target hour was reached.
                if (stateTime > 2000*DebugFlags.timeScale) completePhase()
            }

            6 -> {
                if (stateTime < 1500*DebugFlags.timeScale) return
            }

        }
        // The finger is shown only for autumn and winter, and its visibility is set on every
        // frame, so it is hidden for summer.
        val fingerVisible = (season == "autumn" || season == "winter")
        log("trackId=$season")
        DisplayUtil.setOverlayVisible(stage, fingerImage, fingerVisible)
        if (fingerVisible) {
            val p = fingerParent()
            val q = p.localToGlobal(Point2()).toArray()
            // Places the finger at 60% of the parent's width and 50% of its height, measured from
            // the parent's global origin.
            fingerImage.x = q[0] + p.width*0.6f
            fingerImage.y = q[1] + p.height*0.5f
            val fade = if (season == "summer") summerFade(totalTime) else if (season == "autumn") autumnFade(totalTime) else winterFade(totalTime)
            fingerImage.alpha = fade
            // Scale grows as the finger fades: fade 1 gives 1.5, fade 0 gives 1.5 * 1.4 = 2.1.
            fingerImage.scale = 1.5f * (1 + (1 - fade)*0.4f)
        }
        // For summer the overlay layer fades out between 3000 and 3400 ms after start; other
        // seasons keep it at 1.
        val summerFade = if (season == "summer") summerAlpha(totalTime) else 1f
        landscapeView.overlayLayer.alpha = summerFade
    }

    /**
     * Animates from the summerScale (1.4) transform set in initialize to a 1.8 zoom.
     */
    private fun animateTransform() {
        val t = makeTransform(1.8f)
        landscape.landscapeView.animateTo(t, 0.0004f)
    }

    override fun update(e: Timer) {
        super.update(e)
        val droid = frameTicker.deltaMs
        updateFrame(droid)
    }

    fun fingerParent(): SitTask {
        return landscapeView.mainContainer.root.asSitTask()
    }

    override fun hideFinger() {
        DisplayUtil.setOverlayVisible(stage, fingerImage, false)
    }

    /**
     * The finger image is loaded from the texture atlas, and checkNotNull throws
     * IllegalStateException if the atlas is null.
     */
    override fun initialize(callback: Action) {
        val session = controller.session
        val location = session.locationModel
        fingerImage = checkNotNull(controller.textureAtlas).getRequiredImage("finger").apply {
            pivotX = 72f
            pivotY = 7f
            rotation = -0.17453292f * 1
        }
        phaseStartTime = SystemTime.millis()
        animating = false
        val moment = session.mainMomentModel
        // Subtracts the location's time zone offset (hours * 3600000) so that the fixed date-time
        // is read as local time.
        Clock.setTime((Clock.date(2017, 4, 10, 6, 40, 0) - location.timeZone.offsetHours * 3600000L).toLong())
        moment.weather.setIntensity(1.0)
        landscape.context.presetHolder.applyPresets(clockPresets)
        DecorVisibilityController.forceVisible = season == "winter"
        VillageArena.setWinter(season == "winter")
        val trackName = if (season == "winter") "winter" else if (season == "autumn") "autumn" else "summer"
        // The track is chosen from season before the switch, and the remaining setup runs only in
        // the callback, after the landscape is in place.
        switchLandscape("com.yowindow.village2", trackName, null) {
            landscape.landscapeView.setTransform(makeTransform(if (season == "summer") summerScale else closeScale))
            landscape.landscapeView.skyLayer.stage.rootDisplay.isVisible = false
            moment.moment.reset()
            // baseTime is taken from the freshly reset moment, so every later hour is counted from
            // it.
            baseTime = moment.moment.timestamp
            // Non-summer seasons start where the previous one stops: autumn at summerHour (13) and
            // winter at autumnHour (19.5).
            if (season != "summer") moment.moment.setHour(if (season == "autumn") summerHour else autumnHour)
            moment.scheduleValidate()
            phase = 0
            // The caller's callback is handed to loadWeatherFiles, so initialization completes
            // only after the weather files load.
            loadWeatherFiles(
                if (season == "winter") "currentVillagePromoWinter" else "currentVillagePromo",
                if (season == "winter") "forecastVillagePromoWinter" else "forecastVillagePromo",
                callback
            )
        }
    }

    companion object {
        /**
         * Two presets, applied in initialize through presetHolder.applyPresets, with durations 200
         * and 2000.
         */
        private val clockPresets = arrayOf(
            ClockPreset.Builder().apply {
                params.apply {
                    shape = 6
                    amplitude = 0.06164881664f
                    damping = 0.55007803f
                    periodMs = 105
                    scale = 1.1096909f
                    phase = 0.4003875f
                }
                setDuration(200)
            },
            ClockPreset.Builder().apply {
                params.apply {
                    scale = 1.6780603f
                    shape = 4
                    amplitude = 0f
                    offset = -0.03517902f
                    damping = -0.35f
                    periodMs = 266
                    phase = 0.8704902f
                }
                setDuration(2000)
            }
        )

        private val summerScale = 1.4f
        private val closeScale = 1.8f

        /**
         * Rises across 600–1200 ms; from 1200 on it uses the falling ramp 1800–2200. winterFade
         * falls later, across 3000–3400.
         */
        private fun summerFade(t: Long): Float {
            val x = t.toFloat()
            return if (x < 1200) interpolate(x, 600f, 1200f, 0f, 1f) else interpolate(x, 1800f, 2200f, 1f, 0f)
        }

        private fun autumnFade(t: Long): Float {
            val x = t.toFloat()
            return if (x < 1200) interpolate(x, 600f, 1200f, 0f, 1f) else interpolate(x, 1800f, 2200f, 1f, 0f)
        }

        private fun winterFade(t: Long): Float {
            val x = t.toFloat()
            return if (x < 1200) interpolate(x, 600f, 1200f, 0f, 1f) else interpolate(x, 3000f, 3400f, 1f, 0f)
        }

        private fun summerAlpha(t: Long): Float {
            val x = t.toFloat()
            return interpolate(x, 3000f, 3400f, 1f, 0f)
        }
    }

    /**
     * Casts requireStage() to WeatherStage, which throws ClassCastException for any other stage
     * type.
     */
    val stage: WeatherStage get() = landscape.requireStage() as WeatherStage


}
