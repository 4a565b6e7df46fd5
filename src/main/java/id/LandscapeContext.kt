package id

import app.landscape2.Landscape
import time.Clock as TimeClock
import app.landscape2.LandscapeBuilderRegistry
import app.location.LocationModel
import rs.core.event.BooleanSignal
import scene.actors.ControlPlacement
import rs.core.event.DeltaEvent
import rs.core.event.EventSignal
import rs.lib.mp.pixi.GlRenderStage
import rs.lib.mp.pixi.RenderStage
import scene.UpdateDelta
import time.WeatherState
import weather.WeatherModel
import weather.WorldContext
import yo.lib.mp.model.moment.MomentController
import moment.MomentModel
import rs.lib.mp.pixi.UiTextureAtlasLoadTask
import sound.SoundManager
import yo.lib.mp.model.landscape.eggHunt.EggHuntModel

/**
 * What a landscape reads about the world it shows: the GL engine and stage it is drawn on, the
 * location, the moment, the weather, the season and the play state. Changes are announced on
 * [onChange] as a DeltaEvent whose delta is an [UpdateDelta].
 */
class LandscapeContext(
    @JvmField val stage: RenderStage,
    @JvmField val locationModel: LocationModel,
    @JvmField val moment: WeatherState,
) {
    /** The GL engine the stage is drawn by. */
    val engine: GlRenderStage
        get() = stage.renderer

    @JvmField
    val onChange = EventSignal()

    @JvmField
    val onPlayChange = BooleanSignal()

    val weather = WorldContext()

    init {
        weather.moment = moment
    }

    /** Season id of the moment ("winter", "spring", ...), set by the owner of the context. */
    var seasonId: String? = null
        private set

    /** The light at the moment (daylight, dusk, night; lamps on or off); lightState and lightModel name the same. */
    val light = LandscapeLight(weather)

    val lightState: LandscapeLight
        get() = light

    val lightModel: LandscapeLight
        get() = light

    /** The context's changes, as [onChange]. */
    val changeSignal: EventSignal
        get() = onChange

    /** The context's changes, as [onChange]. */
    val eventDispatcher: EventSignal
        get() = onChange

    /** Holds the day of the shown moment (its date and season). */
    val momentHolder = MomentHolder()

    inner class MomentHolder {
        val moment: moment.MomentDay
            get() = checkNotNull(momentModel).momentDay
    }

    /** The landscape's settings as scenes read them: the season. */
    val settings = Settings()

    inner class Settings {
        val season: String?
            get() = seasonId

        /** The program's features, each on unless the debug switch turns features off. */
        val featureFlags = FeatureFlags()
    }

    class FeatureFlags {
        fun isEnabled(feature: Int): Boolean = !debug.DebugFlags.disableFeatures
    }

    /** Whether seasonal decorations may be shown. */
    var isSeasonEnabled = true
        private set

    private var play = false

    private val locationListener: (Any?) -> Unit = {
        // The location's weather loads into the records the moment model shows.
        followMomentModel()
        followLocationCulture()
        val delta = UpdateDelta()
        delta.location = true
        dispatchDelta(delta)
        platform.locationSignal.dispatch(rs.core.event.DataEvent("change", app.location.FeedTask().apply { locationChanged = true }))
    }

    private val momentListener: (Any?) -> Unit = {
        val delta = UpdateDelta()
        delta.timeChanged = true
        dispatchDelta(delta)
    }

    init {
        locationModel.changeSignal.add(locationListener)
        moment.onChange.add(momentListener)
    }

    fun isPlay(): Boolean = play

    private var busy = false

    /** Whether a scene holds the landscape's attention; ambient arrivals wait meanwhile. */
    fun isBusy(): Boolean = busy

    fun setBusy(value: Boolean) {
        if (busy == value) return
        busy = value
        sceneState.onChange.dispatch(value)
    }

    /** The state of the landscape's house as its owner reports it. */
    val house = HouseState()

    /** Whether the user visits the house for the first time and whether the house is open. */
    class HouseState {
        var isFirstVisit = false
        var isOpen = false
    }

    fun setPlay(value: Boolean) {
        if (play == value) return
        play = value
        onPlayChange.dispatch(value)
    }

    fun setSeason(seasonId: String?, enabled: Boolean) {
        if (this.seasonId == seasonId && isSeasonEnabled == enabled) return
        this.seasonId = seasonId
        isSeasonEnabled = enabled
        rs.core.log("Landscape season: $seasonId")
        val delta = UpdateDelta()
        delta.season = true
        dispatchDelta(delta)
        seasonState.seasonEvent.dispatch(seasonId)
    }

    fun dispatchDelta(delta: UpdateDelta) {
        onChange.dispatch(DeltaEvent("change", delta))
    }

    /** The builders of the landscapes this context can load, by landscape id. */
    val landscapeRegistry = LandscapeBuilderRegistry()

    /** What the context was last asked to build: the landscape's id (LandscapeFactory). */
    val options = Options()

    class Options {
        var id: String? = null
    }

    /** Makes a photo landscape for a picture's url; set by the owner of the context. */
    var photoLandscapeFactory: ((String) -> Landscape)? = null

    /** The last landscape was loaded with force (already present files loaded again). */
    var forceLoadEnabled = false

    val momentController = MomentController(moment)

    /** The kind of window the landscape is shown in, set by its owner (4: the landscape fills the screen). */
    var mode = 0

    /** Text styles of the landscape's labels, taken from the stage's screen layout. */
    var mediumFontStyle: ControlPlacement? = null
    var smallFontStyle: ControlPlacement? = null

    /** Share of the picture, percent, a medium mask covers (remote config "med_mask_percent"). */
    var medMaskPercent = 0L

    /** The landscape is shown still, without opening animations (screenshots, previews). */
    var isStaticMode = false

    /** The landscape is open in the landscape editor; set by the owner of the context. */
    var isEditMode = false

    /** Height of what covers the top of the view (status bar, header), in pixels. */
    var topInset = 0f

    var isDisposed = false
        private set

    /** True while a game mode (landscape actions) owns the landscape. */
    private var contextActive = false

    fun setContextActive(value: Boolean) {
        contextActive = value
    }

    private var parallaxEnabled = false
    private var magicParallaxEnabled = false

    fun isParallaxEnabled(): Boolean = parallaxEnabled

    fun setParallaxEnabled(value: Boolean) {
        parallaxEnabled = value
    }

    /** A live wallpaper's parallax setting, which it applies by itself. */
    fun setAutoParallax(value: Boolean) = setParallaxEnabled(value)

    /** Parallax driven by the device's motion rather than by touch. */
    fun setMagicParallaxEnabled(value: Boolean) {
        magicParallaxEnabled = value
    }

    /**
     * Writes into [colorTransform] the light of the moment at [distance] meters, for the [method]
     * of lighting ("light", "snow", or null for plain). No light model is bound here, so the
     * transform is left as it is.
     */
    fun updateColorTransform(colorTransform: FloatArray, distance: Float, method: String? = null) {
    }

    fun dispose() {
        isDisposed = true
        momentModel?.eventDispatcher?.remove(momentModelListener)
        locationModel.changeSignal.remove(locationListener)
        moment.onChange.remove(momentListener)
        onChange.removeAll()
        onPlayChange.removeAll()
        weather.dispose()
        lightning.dispose()
    }

    /** How far below the top of the landscape the sky begins, px; set by the landscape view. */
    var skyOffsetY: Float = 0f

    /** The colour of the air by distance, for mist over the sky. */
    val colorTimeline = app.sky.ColorTimeline()

    /** The sun and the moon over the location at the moment. */
    fun getPositions(): astro.AstroPositions {
        return astro.AstroPositions(locationModel.requireInfo().getEarthPosition(), moment.currentTime())
    }

    /** The window's context: its renderer's stage, the window's moment model and its sound. */
    constructor(renderer: GlRenderStage, momentModel: MomentModel, soundManager: SoundManager) :
            this(renderer.stage, momentModel.location, momentModel.moment) {
        this.soundManager = soundManager
        this.momentModel = momentModel
        momentModel.eventDispatcher.add(momentModelListener)
        followMomentModel()
    }

    /** The moment model whose weather, sun and season the landscape shows; null for a bare context. */
    var momentModel: MomentModel? = null
        private set

    private val momentModelListener: (Any?) -> Unit = { followMomentModel() }

    /** The landscape's weather and season follow the moment model's; a change is announced as a weather delta. */
    private fun followMomentModel() {
        val model = momentModel ?: return
        if (isDisposed) return
        weather.update(model)
        setSeason(weather.season, isSeasonEnabled)
        val delta = UpdateDelta()
        delta.weather = true
        dispatchDelta(delta)
    }

    var soundManager: SoundManager? = null

    /** The landscape's sound manager, made on its first use. */
    val soundEngine: SoundManager
        get() = soundManager ?: SoundManager().also { soundManager = it }

    /** The window's UI atlas load, which the landscape's controls wait for. */
    lateinit var uiAtlasTask: UiTextureAtlasLoadTask

    lateinit var eggHuntModel: EggHuntModel

    /** The landscape the window asked for has loaded. */
    var landscapeLoaded = false

    /** The renderer of the window hosting the landscape; set by the window's landscape controller. */
    var renderer: GlRenderStage? = null

    /** The landscape's navigation button; the window enables it once the location is known. */
    val navButton = NavButton()

    /** Whether the landscape may offer location features (the nav button among them). */
    var isLocationEnabled = true

    /** Static-mode loads waiting for the current landscape. */
    val staticLoad = StaticLoad()

    /** Who shows the landscape ("Window") and how the landscape fits the view ("clip"). */
    var hostName: String? = null
    var fitMode: String? = null

    private val seasonalEvents = lazy { app.releases.SeasonalEventsTracker(this) }

    /** The seasonal event (football season) state for this context's moment and location. */
    fun getSeasonalEvents(): app.releases.SeasonalEventsTracker = seasonalEvents.value

    private val decorVisibility = lazy { app.releases.DecorVisibilityController(this) }

    /** Whether the seasonal decorations (snowman, garlands) show now. */
    fun getDecorVisibility(): app.releases.DecorVisibilityController = decorVisibility.value

    /** The holiday season's state the winter visitors read (Moroz, Santa): the decor's dates. */
    val seasonInfo: app.releases.DecorVisibilityController get() = getDecorVisibility()

    /** The place's region as the seasonal visitors tell it (ids.Regions): its country code ("ru"). */
    val regionId: String? get() = locationModel.info()?.countryCode

    private var actorTapListener: ((String) -> Unit)? = null

    /** The window listens to taps on the landscape's actors ("dog", ...). */
    fun setActorTapListener(listener: (String) -> Unit) {
        actorTapListener = listener
    }

    /** An actor of the landscape was tapped; tells the listener its name. */
    fun handleActorTap(name: String) {
        actorTapListener?.invoke(name)
    }

    /** How the landscape looks now (dark or light), for HUD effects drawn over it. */
    val appearance: LandscapeAppearance by lazy { LandscapeAppearance(this) }

    /** Width of the side HUD column over the landscape, in dp-scaled units and in whole pixels. */
    var sideWidth = 0f
        private set

    var sideWidthPx = 0
        private set

    fun setSideWidth(value: Float) {
        sideWidth = value
    }

    fun setSideWidthPx(value: Int) {
        sideWidthPx = value
    }

    /** Whole hours from now to the start of the location's last forecast interval; 0 without a forecast. */
    val forecastHours: Int
        get() {
            val last = locationModel.forecast.timeline.intervals().lastOrNull() ?: return 0
            return ((last.gmt() - TimeClock.now()) / 3_600_000L).toInt().coerceAtLeast(0)
        }

    /** The region the landscape is shown for; changes take effect on commit(). */
    val geoSettings = geo.GeoSettings()

    /** Tells observers the context's settings changed, so they refresh everything. */
    fun commit() {
        val delta = UpdateDelta()
        delta.all = true
        dispatchDelta(delta)
    }

    /** The culture of the landscape's place, western or russian. */
    val culture = CultureController()

    init {
        followLocationCulture()
        // A changed culture is a changed setting of the context: observers refresh everything.
        culture.onChange.add { commit() }
    }

    /** The culture follows the place: russian in Russia ([app.location.LocationInfo.isRussia]), western elsewhere. */
    private fun followLocationCulture() {
        culture.isWestern = locationModel.info()?.isRussia != true
    }

    // Forms the landscapes' parts read the context by.
    /** Whether it is dark now (the sun under the horizon). */
    fun isNight(): Boolean = appearance.isDark()

    /** The landscape's state as parts read it: its season. */
    val info = Info()

    inner class Info {
        val season: String? get() = seasonId

        fun season(): String? = seasonId
    }

    /** Wind speed now, m/s; 0 when unknown. */
    fun getWindSpeed(): Float = windSpeed()

    fun windSpeed(): Float = weather.current.windSpeed.let { if (it.isNaN()) 0f else it }

    /** The wind now: its speed, m/s. */
    fun getWind(): WindState = windState

    private val windState = WindState()

    inner class WindState {
        val speed = WorldContext.Reading { windSpeed() }
    }

    /** Where the wind blows to, radians (0: along the landscape to the right); the weather gives no direction, so NaN. */
    fun getWindDirection(): Float = Float.NaN

    /** The colour scheme of the landscape: dark at night. */
    val colorScheme = ColorScheme()

    /** The landscape's colours ([colorScheme]). */
    val colors: ColorScheme get() = colorScheme

    inner class ColorScheme {
        fun isDarkMode(): Boolean = appearance.isDark()

        /** The colour behind the landscape: the air's, 0xRRGGBB. */
        val background: Int get() = colorTimeline.color
    }

    fun applyTint(colorTransform: FloatArray, distance: Float, method: String? = null) =
        updateColorTransform(colorTransform, distance, method)

    companion object {
        @JvmStatic
        fun updateColorTransform(context: LandscapeContext, colorTransform: FloatArray, distance: Float, method: String? = null) =
            context.updateColorTransform(colorTransform, distance, method)

        @JvmStatic
        fun updateColors(context: LandscapeContext, colorTransform: FloatArray, distance: Float = Float.NaN, method: String? = null) =
            context.updateColorTransform(colorTransform, distance, method)

        /** Fills [ct] with the light of [context] at [distance] meters for [method]. */
        fun findColorTransform(context: LandscapeContext, ct: FloatArray, distance: Float, method: String? = null) =
            context.updateColorTransform(ct, distance, method)

        fun applyColorTransform(context: LandscapeContext, ct: FloatArray, distance: Float, method: String? = null) =
            context.updateColorTransform(ct, distance, method)

        fun computeColorTransform(context: LandscapeContext, ct: FloatArray, distance: Float) =
            context.updateColorTransform(ct, distance)
    }

    /** The moment, as parts read its time. */
    val time: WeatherState get() = moment

    /** The landscape's season as parts read it. */
    fun weather(): Info = info

    fun seasonState(): SeasonState = seasonState

    private val seasonState = SeasonState()

    inner class SeasonState {
        /** Dispatched when the season changes. */
        val seasonEvent = EventSignal()

        fun isEnabled(): Boolean = isSeasonEnabled
    }

    /** The day of the moment the landscape shows. */
    fun getMomentDay(): moment.MomentDay = checkNotNull(momentModel).momentDay

    /** Whether seasonal scenes may play (the decorations are enabled). */
    fun isEnabled(): Boolean = isSeasonEnabled

    /** Day and night as the landscape's lights see them. */
    val daylight: LandscapeAppearance get() = appearance
    val lights: LandscapeAppearance get() = appearance

    /** Whether a scene holds the landscape (see [isBusy]); onChange tells when that changes. */
    val sceneState = SceneState()

    @JvmName("getSceneStateFn") fun getSceneState(): SceneState = sceneState

    inner class SceneState {
        val onChange = EventSignal()
        fun isActive(): Boolean = isBusy()
    }

    @JvmName("eggHuntModelValue")
    fun getEggHuntModel(): EggHuntModel = eggHuntModel

    /** The weather the landscape shows. */
    fun weatherState(): WorldContext = weather

    /** How fast the landscape's time runs against real time. */
    var timeSpeed = 1f

    /** The weather as the landscape shows it changing: the clouds' transition. */
    val weatherModel = WeatherModel()

    val speed: Float get() = timeSpeed

    /** The lightning of a thunderstorm in the landscape's weather. */
    val lightning = storm.Lightning(this)

    /** The light of the moment, as parts read the time of day. */
    val dayTime: LandscapeLight get() = light

    /** The text style of labels in the landscape (the medium font). */
    val fontStyle: ControlPlacement? get() = mediumFontStyle

    val event: ControlPlacement? get() = mediumFontStyle

    fun getLocation(): LocationModel = locationModel

    /** What the landscape's world shows: the terminal's board. */
    val world = World()

    inner class World {
        val terminal = Terminal()
    }

    /** An airport terminal's board: it names the place. */
    inner class Terminal {
        val text: String get() = locationModel.info()?.name ?: ""
    }

    /** The moment the landscape shows, as the clock names it. */
    val weatherState: time.WeatherState get() = moment

    /** The stage the landscape's scene is drawn on. */
    val sceneStage: rs.lib.mp.pixi.RenderStage get() = stage

    /** Holds the engine's frame clock for animations that run every frame. */
    inner class TimelineHolder {
        val ticker: time.Ticker get() = engine.clock
    }

    val timelineHolder = TimelineHolder()

    /** The controller of the view that shows the landscape; set by its owner. */
    var viewController: app.view.ViewController? = null

    /** Writes the light at [distance] meters into [ct] (updateColorTransform, as parts name it). */
    fun applyTransform(ct: FloatArray, distance: Float) = updateColorTransform(ct, distance)

    fun applyColorTransform(ct: FloatArray, distance: Float) = updateColorTransform(ct, distance)

    /** The engine the landscape is drawn by. */
    val renderStage: GlRenderStage get() = engine

    /** The engine's frame clock, as animations read it (timeline.ticker). */
    val timeline: TimelineHolder get() = timelineHolder

    /** Whether the landscape is shown and playing. */
    val isLandscapeVisible: Boolean get() = play

    /**
     * How clearly a flag shows through the air: fully, unless the visibility is under a kilometre,
     * then in proportion to it.
     */
    fun flagAlpha(): Float {
        val visibility = weather.current.visibility
        return if (visibility.isNaN()) 1f else (visibility / 1000f).coerceIn(0.2f, 1f)
    }

    /** What the landscape's parts read of the place it shows (its platform). */
    inner class Platform {
        /** Dispatches a DataEvent with a FeedTask when the place changes. */
        val locationSignal = EventSignal()

        fun settings(): Platform = this

        /** The place's country code ("ru"), null when not known. */
        fun countryCode(): String? = locationModel.info()?.countryCode

        fun isLocationDisabled(): Boolean = !isLocationEnabled
    }

    private val platform = Platform()

    fun platform(): Platform = platform

    /** The place's texts that signs in the landscape show (model.header.title(): its name). */
    val model = Model()

    inner class Model {
        val header = Header()
    }

    inner class Header {
        fun title(): String = locationModel.info()?.name ?: ""
    }

    /** The clock presets the landscape's clock motion plays. */
    val presetHolder = PresetHolder()

    class PresetHolder {
        var presets: List<scene.ClockPreset> = emptyList()
            private set

        fun applyPresets(builders: Array<scene.ClockPreset.Builder>) {
            presets = builders.map { it.build() }
        }
    }


    /** The drawing quality level of the landscape (0: the default; 4: taps on signs are off). */
    var quality = 0

    /** Up in the lamps' hours: the windows of buildings light. */
    val flag: Boolean get() = isNight()

    /** The stage the landscape is drawn on. */
    fun stage(): RenderStage = stage

    @JvmName("getSeasonIdFn") fun getSeasonId(): String? = seasonId
}
