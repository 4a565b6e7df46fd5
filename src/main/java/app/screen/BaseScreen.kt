package app.screen

import app.hud.ControlLayoutRegistry
import app.hud.DeviceType
import app.hud.DeviceTypes
import app.landscape2.Landscape
import app.landscape2.LandscapeView2
import app.preload.AppWindow
import app.preload.EggHuntWindow
import app.preload.MainMomentHolder
import app.preload.WindowController
import app.preload.WindowPreloadTask
import app.screen2.AppPhoneScreen
import app.screen2.AppTabletScreenController
import app.screen2.AppTabletScreenController2
import app.screen2.LandscapeHudView
import auth.AuthState
import animation2.ViewAnimationRunner
import app.location.LocationModel
import rs.core.event.BooleanSignal
import rs.core.event.EventListener
import rs.core.thread.ThreadController
import rs.lib.mp.pixi.GlRenderStage
import rs.lib.mp.pixi.PointerEvent
import time.WeatherState
import time.Clock
import debug.DebugFlags
import splash.WaitScreenController
import weather2.WeatherStage

/**
 * Base class for a screen. It displays ui and listens user interaction.
 */
abstract class BaseScreen(
    /**
     * The window this screen belongs to.
     */
    val window: AppWindow,
    /**
     * Client item id.
     */
    private val clientItem: String
) {

    private var isPreloaded = false

    private var screenNeedsRebuild = false

    lateinit var landscapeNest: LandscapeView2

    lateinit var landscapeController: EggHuntWindow

    /**
     * The landscape shown now.
     */
    val landscape: Landscape
        get() = landscapeNest.landscape

    lateinit var screen: LandscapeHudView

    /**
     * Waiting screen controller.
     */
    lateinit var waitScreenController: WaitScreenController

    /**
     * Repeating location load task, started in debug mode only.
     */
    private var pendingTask: Runnable? = null

    /**
     * Device type this screen uses.
     */
    lateinit var screenLayout: DeviceType
        private set

    /** [screenLayout], as the time bar's weather layer reads it off the HUD. */
    val formFactor: DeviceType get() = screenLayout

    /**
     * Game attached to the screen stage.
     */
    private var game: ViewAnimationRunner? = null

    /**
     * Dispatches screen pointer events.
     */
    val eventDispatcher = BooleanSignal()

    /**
     * Controller for the client item.
     */
    val clientController = MainMomentHolder(clientItem)

    /**
     * Casts the subclass stage to WeatherStage; throws ClassCastException if a subclass supplies
     * any other stage type.
     */
    val stage2: WeatherStage
        get() = glStage.stage as WeatherStage

    /**
     * Returns stage managed by the screen.
     * Subclass overrides this method to return its own stage.
     */
    abstract val glStage: GlRenderStage

    val screenStage: WeatherStage
        get() = stage2

    /** The screen's stage, which holds its controls. */
    fun controller(): WeatherStage = stage2

    /** The weather stage, as the landscape panel names it. */
    val weather: WeatherStage
        get() = stage2

    val threadController: ThreadController
        get() = glStage.threadController

    val settings: WindowController
        get() = window.nativeUi

    val windowLevel: Int
        get() = window.lifecycleCount


    val isScreenPreloaded: Boolean
        get() = isPreloaded

    val hasScreen: Boolean
        get() = this::screen.isInitialized

    /**
     * The app is in the destructive phase.
     */
    val isAppDisposing: Boolean
        get() = threadController.isDisposed

    private val layoutListener = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            updateLayout()
        }
    }

    /**
     * Picks the device type from the stage size and visibility, and rebuilds the screen only when
     * that type changes or was never set. Before preload it just records the type and defers the
     * build.
     */
    private fun updateLayout() {
        val w = stage2.width
        // With the forceSquare debug flag the height is taken from the width, so a 800x600 stage
        // is laid out as 800x800.
        val h =  if (DebugFlags.forceSquare) w else  stage2.height
        val layout = DeviceTypes.getDeviceType(stage2.isVisible3(), w, h)
        if (!this::screenLayout.isInitialized || screenLayout != layout) {
            // The old screen is disposed and the touch target cleared so no pointer events reach a
            // screen that is no longer on the stage.
            if (hasScreen && !screen.isDisposed) {
                screen.dispose()
                stage2.touchSystem.sharedState.setTarget(null)
            }
            screenLayout = layout
            screenNeedsRebuild = true
        }

        // The rebuild flag survives calls made before preload, so the first updateLayout after
        // preload builds the screen.
        if (screenNeedsRebuild && isPreloaded) {
            screenNeedsRebuild = false
            val controlRegistry: ControlLayoutRegistry = stage2.touchSystem.rootScreen ?: throw IllegalStateException("Required value was null.")
            controlRegistry.screenLayout = layout
            screen = when (layout) {
                DeviceType.PHONE -> AppPhoneScreen(this)
                DeviceType.TABLET -> AppTabletScreenController2(this)
                DeviceType.TV -> AppTabletScreenController(this)
            }
            // Index 0 keeps the screen beneath every other child, such as an added game.
            stage2.addChildAt(screen, 0)
            screen.initialize()
        }
        // Size is reapplied on every call, not only after a rebuild, so plain resizes still reach
        // the screen and the game.
        if (isPreloaded) {
            screen.setSize(w.toFloat(), h.toFloat())
            screen.validate()

            game?.setBounds(0f, 0f, w.toFloat(), h.toFloat())
        }
    }

    private fun onMomentChange(moment: Any?) {
        syncMomentTime()
    }

    private fun syncMomentTime() {
        val sky = window.momentController.moment
        stage2.touchSystem.sharedState.setTime(sky.currentTime())
    }

    protected abstract fun onPreload(preloadTask: WindowPreloadTask)

    protected fun dispatchEvent(e: PointerEvent) {
        onDispatchEvent(e)
        eventDispatcher.dispatch(e)
    }

    /** The surface's touches go to the stage, which finds the display object under them. */
    protected fun onDispatchEvent(e: PointerEvent) {
        stage2.dispatchRsEvent(e, time.Clock.now())
    }

    /**
     * Throws if the location info is not set yet. In debug mode it also starts a self-repeating
     * loader once; later calls never start a second one.
     */
    fun startLocationLoad() {
        threadController.checkThread()

        val locationModel: LocationModel = clientController.locationModel

        if (locationModel.info() == null) {
            throw RuntimeException("Location is not initialized yet, App.isDisposing=$isAppDisposing")
        }

        val authState: AuthState = locationModel.authState
        authState.update(true, 0, true)
        if (AppWindow.debugMode && pendingTask == null) {
            val e = DelayedLocationLoader(authState, this)
            pendingTask = e
            e.run()
        }
    }

    /**
     * The flag is set first so updateLayout below builds the screen. The landscape controller must
     * exist before onPreload, and the listeners are added last, after the first layout.
     */
    fun preload(preloadTask: WindowPreloadTask) {
        isPreloaded = true
        val landscape = preloadTask.landscape
        landscapeNest = LandscapeView2(landscape.context)
        landscapeController = EggHuntWindow(this, landscapeNest, landscape.context)
        landscapeController.start(landscape)

        onPreload(preloadTask)

        updateLayout()

        stage2.sizeEvent.add(layoutListener)
        // Removal in dispose3 passes ::onMomentChange again; it only takes effect if the signal
        // treats the two references as equal.
        window.momentController.moment.onChange.add(::onMomentChange)
        syncMomentTime()
    }

    protected abstract fun onDispose()

    /**
     * Call this method to re-arrange screen layout if the screen changed its viability
     */
    fun refresh() {
        updateLayout()
    }

    /**
     * Adds a game to the stage and attaches it to the screen.
     */
    fun addGame(game: ViewAnimationRunner) {
        stage2.addChild(game)
        this.game = game
        updateLayout()
    }

    /**
     * Removes the attached game from the stage and resets the screen.
     */
    fun removeGame() {
        // Throws IllegalStateException when no game is attached. The game field keeps its value
        // after removal, and updateLayout still resizes it.
        val game = this.game ?: throw IllegalStateException("Required value was null.")
        game.removeFromParent()
        screen.reset()
        screen.validate()
        updateLayout()
    }

    /**
     * Cleanup runs only after preload, since the lateinit landscape fields are unset before then.
     * onDispose always runs.
     */
    fun dispose3() {
        if (isPreloaded) {
            landscapeController.stop()
            landscapeNest.dispose()
            stage2.sizeEvent.remove(layoutListener)
            window.momentController.moment.onChange.remove(::onMomentChange)
        }

        onDispose()
        disposed = true
    }

    /**
     * The HUD screen shown now; the window runs its tasks through it and reaches the HUD panel.
     */
    fun mainScreen(): LandscapeHudView = screen

    private val renderLoop by lazy { RenderLoop(glStage) }

    /**
     * Pauses and resumes the screen's rendering; the window balances its requests and releases.
     */
    fun renderLoop(): RenderLoop = renderLoop

    /**
     * The GL stage that renders this screen; events queued on it run on the GL thread.
     */
    fun renderer(): GlRenderStage = glStage

    /** What the landscape controller reads of this screen: the overlay tracking its landscape view. */
    class Content {
        val landscapeOverlay = overlay.LandscapeOverlay()
    }

    val content = Content()

    private val insets by lazy { ScreenInsets(window) }

    /** The system bars over the window, px. */
    fun insets(): ScreenInsets = insets

    /** The badge on the header's menu button: -1 none, else the badge kind HeaderMenuBinder sets. */
    val badgeState = app.hud.ObservableValue()

    private val landscapeNavigator = LandscapeNavigator()

    fun getLandscapeNavigator(): LandscapeNavigator = landscapeNavigator

    /** Opens the radar, alerts and weather report pages. */
    val navigation: ScreenNavigation by lazy { ScreenNavigation(window) }

    /** The game panel shown over the landscape, null when none is. */
    fun currentPanel(): ViewAnimationRunner? = game?.takeIf { it.parent != null }

    /** The renderer (callers' call form of renderer()). */
    fun getRenderer(): GlRenderStage = renderer()

    /** The screen's HUD over the landscape (screen). */
    val landscapeView: LandscapeHudView get() = screen

    private var disposed = false

    fun isDisposed(): Boolean = disposed

    /** The GL surface the screen draws on (its renderer). */
    fun surface(): GlRenderStage = glStage

    /** The thread the screen's renderer runs on. */
    fun renderThread(): ThreadController = glStage.threadController

    /** A game session disposed its game: it leaves the stage (removeGame). */
    fun onGameDisposed() = removeGame()
}
