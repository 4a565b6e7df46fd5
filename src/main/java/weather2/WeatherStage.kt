package weather2

import rs.lib.mp.pixi.GlRenderStage
import rs.lib.mp.pixi.KeyEvent2
import rs.lib.mp.pixi.RsKeyEvent
import rs.lib.mp.pixi.RenderStage
import weather.StatusLabel
import weather.WeatherIconResolver
import rs.lib.mp.pixi.UiAtlas

class WeatherStage(renderer: GlRenderStage) : RenderStage(renderer) {
    val textureRepo = WeatherTextureRepo(renderer)

    @JvmName("textureRepoFn")
    fun getTextureRepo(): WeatherTextureRepo = textureRepo

    /** Dispatched when the stage turns between portrait and landscape. */
    val orientationChange = rs.core.event.NoArgSignal()

    /** Dispatched when the stage's state (its visibility, portrait-ness here) changes. */
    val stateChange = rs.core.event.NoArgSignal()

    private var portrait = isPortrait()

    init {
        sizeEvent.add { _: Any? ->
            if (isPortrait() != portrait) {
                portrait = isPortrait()
                orientationChange.dispatch(null)
            }
        }
        visibilityEvents.add { _: Any? -> stateChange.dispatch(null) }
    }

    /** The UI atlas (icons, skins, cursor), set by the window preload once it has loaded. */
    @set:JvmName("assignUiAtlas")
    lateinit var uiAtlas: UiAtlas

    /** The UI atlas, where the HUD's icons are (arrow1, sunrise, antenna, ...). */
    fun getIconAtlas(): UiAtlas = requireTexturePool()

    fun setUiAtlas(atlas: UiAtlas) {
        uiAtlas = atlas
    }

    /** What the stage loads before it shows: its texture repo's textures. */
    val preloader = Preloader()

    inner class Preloader {
        fun createTask(): rs.core.task.RsTask = textureRepo.loadTask
    }

    private val auxiliaryLazy = lazy { createAuxiliary() }

    val auxiliary: WeatherIconResolver
        get() = auxiliaryLazy.value

    private val statusLabelLazy = lazy { createStatusLabel() }

    val statusLabel: StatusLabel
        get() = statusLabelLazy.value

    private fun createAuxiliary(): WeatherIconResolver = WeatherIconResolver()

    private fun createStatusLabel(): StatusLabel = StatusLabel()

    /**
     * The texture repo is disposed before the base stage disposal runs.
     */
    override fun doDispose() {
        touchSystem.rootScreen?.clear()
        textureRepo.dispose()
        // Reading statusLabel or auxiliary here creates them if they were never used, so they are
        // built just to be reset or disposed.
        statusLabel.reset()
        auxiliary.dispose()
        super.doDispose()
    }

    fun handleKeyEvent(rsEvent: RsKeyEvent, l: Long): Boolean {
        val focusManager = touchSystem.focusManager
        val keyCode = rsEvent.keyCode
        // The first focus key only makes the focus visible and consumes the event, without moving
        // focus.
        if (KeyEvent2.isSelectOrDpadKey(keyCode) && !focusManager.isFocusVisible) {
            focusManager.isFocusVisible = true
            return true
        }
        // Listeners get the key event first; if any consumes it, the focus manager never sees it.
        resizeEvents.dispatch(rsEvent)
        if (rsEvent.consumed) {
            return true
        }

        return focusManager.handleKeyEvent(rsEvent)
    }

    companion object {
        /**
         * Valid only when the current stage is a WeatherStage; any other stage throws
         * ClassCastException.
         */
        val instance: WeatherStage
            get() = RenderStage.current() as WeatherStage

        /** The current stage, as the landscapes' parts get it. */
        fun get(): WeatherStage = instance

        fun getTextureRepo(): WeatherTextureRepo = instance.textureRepo

        /** The current stage, as the time bar gets it. */
        @JvmName("requireInstance")
        fun getInstance(): WeatherStage = instance
    }

    /** The weather icon picker ([auxiliary]), as the time bar names it. */
    val iconManager: WeatherIconResolver get() = auxiliary
}
