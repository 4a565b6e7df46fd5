/*
 * Draws a smoke puff effect at a fire position given in meters. The smoke runs while the part
 * plays and a SleepMonitor reports "on" from a random daily schedule of three on/off windows, or
 * at all times when alwaysOn or the debug flag is set. onStartShallow must run before attach: it
 * creates the lateinit monitor and SmokeEffect that onAttach, updates and the listener use.
 * Weather supplies the wind and temperature passed to the smoke, and the context light sets its
 * color at this part's distance.
 */
package app.season.landscape

import app.ids.Random
import app.landscape2.Landscape
import app.landscape2.LandscapePart
import debug.DebugFlags
import id.LandscapeContext
import scene.UpdateDelta
import particles.SmokeEffect
import rs.core.event.EventListener
import timeline.SleepMonitor
import timeline.SleepState
import weather2.WeatherStage

class FireplaceLandscapePart(distance: Float, name : String = "smoke") : LandscapePart(name) {

    private var fireX:Float = 0f
    private var fireY = 0f

    /**
     * Built once and kept, so a restart reuses the same schedule.
     */
    private lateinit var events: List<SleepState>
    lateinit var smoke: SmokeEffect
    private lateinit var fireMonitor: SleepMonitor

    init {
        super.distance = distance
    }

    /**
     * Requires both the part playing and the monitor state "on". Otherwise the result falls back
     * to alwaysOn or DebugFlags.isDebug.
     */
    private val shouldPlay: Boolean
        get() {
            if (isPlaying()) {
                if (fireMonitor.getState() == "on") {
                    return true
                }
            }
            return alwaysOn || DebugFlags.isDebug
        }

    private fun createEvents() {
        var events = ArrayList<SleepState>()
        // Each window starts in its range and ends between start + 0.5 and a fixed limit. Example:
        // a morning start of 8.2 gives an end between 8.7 and 10.
        val morningStart = Random.range(7f, 9f)
        val morningEnd = Random.range(morningStart + 0.5f, 10f)
        events.add(SleepState(morningStart, "on"))
        events.add(SleepState(morningEnd, "off"))
        val afternoonStart = Random.range(13f, 15f)
        val afternoonEnd = Random.range(afternoonStart + 0.5f, 16f)
        events.add(SleepState(afternoonStart, "on"))
        events.add(SleepState(afternoonEnd, "off"))
        val eveningStart = Random.range(17f, 21f)
        val eveningEnd = Random.range(0.5f + eveningStart, 23f)
        events.add(SleepState(eveningStart, "on"))
        events.add(SleepState(eveningEnd, "off"))
        this.events = events
    }

    private fun updateSmokeIntensity() {
        val context = this.context
        // A NaN wind becomes 0 and a NaN temperature becomes 10. alwaysOn replaces the temperature
        // with -20.
        var wind: Float = context.weather.current.windSpeed
        if (wind.isNaN()) {
            wind = 0f
        }
        var value: Float = context.weather.current.temperature
        val temperature: Float = if (value.isNaN()) 10f else value
        value = if (alwaysOn) -20f else temperature
        this.smoke.setTemperature(value)
        this.applySmokeColor()
        // The wind is pushed only when it differs from the value the smoke already has.
        if (this.smoke.getWind() != wind) {
            this.smoke.setWind(wind)
        }
        this.updatePlayState()
    }

    private fun applySmokeColor() {
        val context: LandscapeContext = this.context
        val container = this.smoke.requestColorTransform()
        context.updateColorTransform(container, this.distance)
        this.smoke.applyColorTransform()
    }

    private fun updatePlayState() {
        val isPlaying: Boolean = this.shouldPlay
        // When the smoke's play flag already matches, nothing happens, so start and stop are not
        // repeated.
        if (this.smoke.isPlay() == isPlaying) {
            return
        }
        if (!isPlaying) {
            smoke.stop()
        }
        if (isPlaying) {
            smoke.start()
        }
        smoke.setPlay(isPlaying)
    }

    /**
     * Uses the lateinit smoke and monitor, which exist only after onStartShallow.
     */
    override fun onAttach() {
        val smoke = this.smoke
        getContainer().addChild(smoke)
        fireMonitor.onChange.add(eventListener)
        this.updateSmokeIntensity()
    }

    override fun onDetach() {
        val smoke = this.smoke
        getContainer().removeChild(smoke)
        fireMonitor.onChange.remove(eventListener)
    }

    override fun onDispose() {
        // Without a start, the lateinit monitor and smoke were never set, and touching them would
        // throw.
        if (!this.started) {
            return
        }
        this.fireMonitor.dispose()
        this.smoke.dispose()
    }

    override fun onUpdate(delta: UpdateDelta) {
        if (delta.all || delta.weather) {
            this.updateSmokeIntensity()
        } else if (delta.light) {
            this.applySmokeColor()
        }
    }

    override fun onSetVisible(value: Boolean) {
        this.updatePlayState()
    }

    /**
     * The schedule is created only on the first start, but a new monitor and smoke are built on
     * each start.
     */
    override fun onStartShallow() {
        if (!this::events.isInitialized) {
            this.createEvents()
        }
        this.fireMonitor = SleepMonitor()
        this.fireMonitor.setEvents(this.events)
        val time = this.context.moment
        this.fireMonitor.setMoment(time)
        var ResourceHolder = checkNotNull(WeatherStage.instance.textureRepo.getCommonTextures().drawer)
        var textures = ResourceHolder.getTexturesForKey("Puff2")
        this.smoke = SmokeEffect(textures)
        this.smoke.autoPlay = false
        // Positions are stored in meters and converted with pixels per meter here.
        this.smoke.x = this.fireX * getPixelsPerMeter()
        this.smoke.y = this.fireY * getPixelsPerMeter()
    }

    private val eventListener = object : EventListener<SleepState> {
        override fun onEvent(value: SleepState) {
            updatePlayState()
        }
    }

    /**
     * Before attach, the values are only stored and applied when onStartShallow creates the smoke.
     */
    fun setPosition(x: Float, y: Float) {
        this.fireX = x
        this.fireY = y
        if (!attached) return
        smoke.x = x * getPixelsPerMeter()
        smoke.y = y * getPixelsPerMeter()
    }

    companion object {
        private var alwaysOn = false
        /**
         * In lite mode no fireplace is added. add and addTo do the same as spawn.
         */
        fun spawn(parent: LandscapePart, x: Float, y: Float, distance: Float) {
            var isAlwaysOn = Landscape.isLite()
            if (isAlwaysOn) return
            val fireplace =
                FireplaceLandscapePart(distance)
            fireplace.setPosition(x, y)
            parent.addChild2(fireplace)
        }

        fun add(parent: LandscapePart, x: Float, y: Float, distance: Float) = spawn(parent, x, y, distance)

        fun addTo(parent: LandscapePart, x: Float, y: Float, distance: Float) = spawn(parent, x, y, distance)
    }
}
