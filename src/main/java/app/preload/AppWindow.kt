/*
 * Drives one app window through its life: preload, start and stop, pause and resume, native
 * windows opened over it, choosing its location and landscape, and disposal. The work is split
 * between the main thread (app.thread.Clock.mainThread) and the GL thread (glThreadController),
 * and most methods check their thread and post follow-up blocks to the other. When the preload
 * finishes, onPreloadFinish sets up controllers and manager listeners, then posts afterPreload to
 * the GL thread. afterPreload marks the window preloaded, replays the pause requests that piled up
 * in pauseCount, and hooks the models. It then posts back to the main thread to choose the
 * selection and start content. Location and landscape changes reach updateSelection on the main
 * thread. That posts glSelectLocationAndLandscape, which runs either atomicSelectLocation or
 * glAtomicSelectLandscape.
 */
package app.preload

import controller.CloudProvider
import tutorial.GuideController
import tutorial.TutorialInspectorTouchController
import tutorial.TutorialTimeSwipeController
import controller.TimeProvider
import controller.WeatherProvider

import app.football.FootballScreen
import app.locale.ShotController

import app.landscape2.OpenLandscapeTask

import app.location.LocationDelta
import app.location.IdUtils
import location.LocationInfoEditor
import location.LocationManagerDelta

import debug.DebugFlags
import platform.Platform

import logging.Log

import rs.core.MpLogger
import rs.core.event.DeltaEvent
import rs.core.event.Event
import rs.core.event.EventListener
import rs.core.event.EventSignal
import rs.core.log
import rs.core.severe
import rs.core.task.RsTask
import rs.core.task.TaskEvent
import rs.core.thread.ThreadController
import rs.lib.mp.pixi.TextureAtlas
import rs.lib.mp.pixi.TextureAtlasLoadTask

import app.screen.BaseScreen

import sensor.AccelerometerController

import sound.SoundManager

import time.Clock

import tools.AppWindowLocalWidget

import ui.Hud


import yo.core.options.AppOptions
import yo.core.options.AppPrefs
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.ad.BannerController
import yo.lib.mp.model.ad.NativePopupAdController
import yo.lib.mp.model.landscape.GeoLandscapeBinding
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.NativeLandscapeIds
import yo.lib.mp.model.moment.MomentController
import yo.lib.mp.model.options.SoundOptions
import yo.lib.mp.model.options.UiOptions
import yo.lib.mp.model.ui.GeoLandscapeBindingDialogViewModel
import yo.lib.mp.model.ui.LandscapeOrganizerResult
import yo.lib.mp.window.edit.EditLandscapeController

import kotlin.math.abs

/**
 * Concrete windows supply the abstract do* hooks, which this class calls at fixed steps of its
 * lifecycle. clientItem is only read by debugInfo here.
 */
abstract class AppWindow(val clientItem: String) {
    /**
     * The viewMode setter dispatches modeChangeEvent on a change. onBackPressed handles each mode
     * and throws for anything else.
     */
    enum class ViewMode {
        REGULAR,
        EDIT_LANDSCAPE
    }

    @JvmField
    val locationChangeEvent = EventSignal()
    /**
     * Dispatched once when the preload finishes, and again each time an OpenLandscapeTask started
     * by glAtomicSelectLandscape finishes without being cancelled.
     */
    @JvmField
    val landscapeChangeEvent = EventSignal()
    /**
     * Dispatched from afterPreload on the GL thread. By then the location and weather listeners
     * are attached, but content has not started yet.
     */
    @JvmField
    val preloadFinishedEvent = EventSignal()
    /**
     * Dispatched on the main thread each time the HUD listener reports a change.
     */
    @JvmField
    val mainViewEvent = EventSignal()
    /**
     * startEvent and stopEvent are dispatched by onStart and onStop before the preload task is
     * told about the change.
     */
    @JvmField
    val startEvent = EventSignal()
    @JvmField
    val stopEvent = EventSignal()
    /**
     * resumeEvent fires in resume after geo monitoring is resumed. pauseEvent fires near the end
     * of pause, before doPause.
     */
    @JvmField
    val resumeEvent = EventSignal()
    @JvmField
    val pauseEvent = EventSignal()
    val modeChangeEvent = EventSignal()
    @JvmField
    val drawEvent = EventSignal()
    /**
     * Dispatched by beforeNativeWindowOpen and restoreNativeWindowCounter. windowCloseEvent fires
     * only when the counter stays at zero or above after a close.
     */
    @JvmField
    val windowOpenEvent = EventSignal()
    @JvmField
    val windowCloseEvent = EventSignal()
    /**
     * Dispatched by resetToHome after home is selected.
     */
    @JvmField
    val resetEvent = EventSignal()
    /**
     * Dispatched on the GL thread by setSurfaceSize, and only once GL is created.
     */
    @JvmField
    val sizeChangeEvent = EventSignal()
    @JvmField
    val tickEvent = EventSignal()
    /**
     * Dispatched only by the isCloudy setter, and only when the value actually changes.
     */
    @JvmField
    val cloudyChangeEvent = EventSignal()

    /**
     * Read here only by debugInfo.
     */
    var state = 1

    /**
     * Read by afterPreload. A non-zero localTime or gmt is applied to the main moment, and either
     * one cancels a pending go-live.
     */
    @JvmField
    var preloadResult: PreloadResult? = null

    /**
     * Set after construction. setSurfaceSize and the uiScale setter check isInitialized because
     * their GL blocks can run before it is set.
     */
    lateinit var glView: BaseScreen

    /** The window's main menu, opened from the HUD's menu button. */
    val menuController = MenuController()

    /** The overlay shown over the landscape in place of the HUD, if any. */
    val overlayController = OverlayController()

    val eggController = EggController(this)

    /** An actor of the landscape was tapped (the HUD has already logged it). */
    fun handleActorTap(name: String) {
        log("AppWindow.handleActorTap(), name=$name")
    }

    /** How the screen is laid out: 0 regular, 2 compact (no header menu, forecast or time bar). */
    var screenMode = 0

    /**
     * Must be written on the GL thread. Writing the current value dispatches nothing.
     */
    var viewMode = ViewMode.REGULAR
        set(value) {
            glThreadController.checkThread()
            if (field == value) return
            field = value
            modeChangeEvent.dispatch()
        }

    lateinit var soundManager: SoundManager

    var isEmbedded = false

    /**
     * The window's role, read by the preload and the screen: 2 is the screensaver's window
     * (YoDreamService), 3 a window that waits longer for the geo-location; the app's own window
     * keeps 1.
     */
    var lifecycleCount = 1

    /** Set once the preload task has started, so that a second start is refused. */
    var isSleeping = false

    /**
     * Becomes true in onPreloadFinish once the task has finished without error. It gates
     * updateVolume in pause and resume, and the teardown in dispose of the controllers created at
     * that point.
     */
    var isReady = false
        private set

    /**
     * Becomes true on the GL thread in afterPreload. selectLandscape, glAtomicSelectLandscape and
     * atomicSelectLocation all fail their check until then. While it is false, changePauseCount
     * only counts.
     */
    var isPreloaded = false
        private set

    var isBusy = false

    /**
     * Starts true and is flipped by onStart and onStop. Whether content starts after the preload
     * depends on it.
     */
    var isStopped = true
        private set

    /**
     * Starts true, so geo monitoring is only acquired once resume runs. Both resume and the init
     * block's onReady callback do this.
     */
    var isPaused = true
        private set

    /**
     * startContent and stopContent check this flag, so the two must strictly alternate.
     */
    private var isContentRunning = false
    /**
     * While true, afterPreload leaves the go-live to onExitBackground.
     */
    private var isBackground = false
    protected var isSuspended = false

    /**
     * Set by dispose. Every posted block that touches the window checks it first.
     */
    var isDisposed = false
        private set

    /**
     * Cleared by afterPreload (after disposing the task) or by dispose. While it is set, onStart
     * and onStop forward to it.
     */
    @get:JvmName("preloadTaskValue")
    var preloadTask: WindowPreloadTask? = null

    /**
     * Set by onGlCreated. Until then, updateSelection and afterNativeWindowClosed post nothing,
     * size and uiScale changes are only stored, and dispose skips the GL teardown.
     */
    var isGlCreated = false
        private set

    lateinit var glThreadController: ThreadController

    /**
     * At most one task at a time. glAtomicSelectLandscape returns it when asked for the same id
     * and cancels it otherwise.
     */
    var openLandscapeTask: OpenLandscapeTask? = null
    /**
     * Set by atomicSelectLocation and cleared by its finish callback. While it is set,
     * locationListener skips updateSelection, and glSelectLocationAndLandscape compares against
     * its abstractId.
     */
    protected var selectLocationTask: SelectLocationTask? = null

    lateinit var stage: TextureAtlas
    lateinit var nativeUi: WindowController

    /** Loads the tutorial atlas ("ui/tutorial") into [stage]; set by the preload. */
    var tutorialAtlasTask: TextureAtlasLoadTask? = null

    /** The guides' time-swipe and inspector-touch tutorials, made on first use. */
    val timeSwipeController by lazy { TutorialTimeSwipeController(this) }
    val inspectorController by lazy { TutorialInspectorTouchController(this) }

    // edit landscape
    lateinit var editLandscapeController: EditLandscapeController
    private var localWidget: AppWindowLocalWidget? = null

    val weatherProvider by lazy { WeatherProvider(this) }
    val timeProvider by lazy { TimeProvider(this) }
    val cloudProvider by lazy { CloudProvider(this) }

    lateinit var accelerometerController: AccelerometerController

    val guideController by lazy { doCreateGuideController() }
    val mapProvider by lazy { doCreateMapProvider() }

    /**
     * Created on first request by requireNativePopupAdController.
     */
    var nativePopupAdController: NativePopupAdController? = null
    /**
     * Created in onPreloadFinish. startDefaultGame checks that no game is already set on it.
     */
    lateinit var gameController: FootballScreenHolder
    /**
     * Made once by startShotGame and reused by later calls. Released in dispose.
     */
    private var shotController: ShotController? = null

    // pause requests accumulated before the render loop is available
    private var pauseCount = 1

    /**
     * Counts native windows open over this one. beforeNativeWindowOpen increments it and
     * afterNativeWindowClosed decrements it; a negative result is logged and reset to 0.
     * restoreNativeWindowCounter may only set it while it is 0.
     */
    private var myNativeWindowCounter = 0

    val nativeWindowCounter: Int
        get() = myNativeWindowCounter

    protected val openNativeWindowCount: Int
        get() = myNativeWindowCounter

    /** The system bars over the window: top and bottom insets, px; set by the concrete window. */
    var topInset = 0
    var bottomInset = 0

    /** The height of a bar the window keeps at its bottom (a banner), px. */
    var bottomBarHeight = 0f

    /**
     * Stored on the main thread even before GL is created, so they can always be read there.
     */
    var surfaceWidth = 0
        private set
    var surfaceHeight = 0
        private set

    /**
     * On a change, once GL is created, posts an invalidate of the main screen. This runs only if
     * glView is set and its screen is preloaded, otherwise the new scale is just kept.
     */
    @set:JvmName("uiScaleValue")
    var uiScale = 0
        set(value) {
            if (field != value) {
                field = value
                if (isGlCreated) {
                    glThreadController.post {
                        if (this@AppWindow::glView.isInitialized && glView.isScreenPreloaded) {
                            glView.mainScreen().invalidate()
                        }
                    }
                }
            }
        }

    /**
     * Set by onExitBackground after more than 60 s in the background. Cleared by goLiveIfPending,
     * or by afterPreload when preloadResult supplies a time.
     */
    private var isGoLivePending = false

    /**
     * Written only through the main-thread post in updateCloudy.
     */
    var isCloudy = false
        set(value) {
            if (field == value) return
            field = value
            cloudyChangeEvent.dispatch()
        }

    lateinit var contentTitle: String

    /**
     * isPaused is still true here, so neither branch resumes geo monitoring now. The onReady
     * callback checks isPaused when it fires, which covers a resume that ran before the location
     * manager was ready.
     */
    init {
        val locationManager = YoModel.locationManager
        if (locationManager.isReady()) {
            if (!isPaused) {
                resumeGeoLocation()
            }
        } else {
            locationManager.onReady.add {
                if (!isPaused) {
                    resumeGeoLocation()
                }
            }
        }
    }

    /**
     * Registered in onPreloadFinish. Any options change re-reads the accelerometer setting.
     */
    private val optionsListener = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            updateAccelerometer()
        }
    }

    /**
     * Registered in afterPreload on the location model. Only id changes trigger a reselection on
     * the main thread. None is triggered while a select-location task runs, because that task's
     * finish callback selects the location in the manager instead.
     */
    private val locationListener = object : EventListener<DeltaEvent> {
        override fun onEvent(value: DeltaEvent) {
            if (!isDisposed) {
                val delta = value.delta as LocationDelta
                if (delta.idChanged && selectLocationTask == null) {
                    app.thread.Clock.mainThread.post {
                        if (isDisposed) {
                            return@post
                        }
                        updateSelection(false)
                    }
                }
            }
        }
    }

    /**
     * Registered in afterPreload. Any event from the main moment model re-evaluates cloudiness.
     */
    private val weatherListener = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            updateCloudy()
        }
    }

    private val hudListener = object : Hud.Listener {
        override fun onChange(value: Boolean) {
            onHudChange()
        }
    }

    /**
     * Added by updateSelection only while the location's landscape id is "#random" and the window
     * is not paused. Removed by pause, by dispose, and by updateSelection otherwise.
     */
    private val randomSwitchCallback: (Any?) -> Unit = {
        log("onRandomLandscapeChange(), currentId=" + YoModel.landscapeManager.randomController.currentId)
        updateSelection(false)
    }

    /**
     * Clears selectLocationTask only when it still holds this task, so a newer task set by
     * atomicSelectLocation is kept. On success it validates the GL timer, then on the main thread
     * selects the normalized id in the manager, passing true only for "#home".
     */
    private val selectLocationFinishCallback = object : RsTask.FinishCallback {
        override fun onFinish(event: TaskEvent) {
            val task = event.task as SelectLocationTask
            if (task === selectLocationTask) {
                selectLocationTask = null
            }
            if (!task.isCancelled && task.error == null) {
                glThreadController.timer().validate()
                val locationId = IdUtils.requireNormalized(task.abstractId)
                app.thread.Clock.mainThread.post {
                    val locationManager = YoModel.locationManager
                    locationManager.selectLocation(locationId, "#home" == locationId)
                    locationManager.apply()
                }
            }
        }
    }

    private val shakeListener = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            log("onShake()")
        }
    }

    /**
     * Reads glView.clientController, so it requires glView to be set.
     */
    val modelHolder: MainMomentHolder
        get() = glView.clientController

    val momentController: MomentController
        get() = modelHolder.momentController

    protected open fun doGlCreated() {
    }

    abstract fun onLandscapeChosen()

    /**
     * Called on the main thread after afterPreload has been posted and before the first
     * landscapeChangeEvent.
     */
    protected abstract fun doPreloadFinish()

    protected abstract fun doClose()

    /** Opens the window again, so that it reads the options anew. */
    abstract fun reload()

    protected abstract fun doCreateBannerController(): BannerController

    protected abstract fun doCreateGuideController(): GuideController

    protected abstract fun openImagePicker(source: WindowController.ImageSource)

    protected abstract fun doCreateNativePopupAdController(): NativePopupAdController

    protected abstract fun doCreateMapProvider(): MapProvider

    open fun doDispose() {
    }

    /**
     * Called on the GL thread after glView.preload and the pause replay, before any preloadResult
     * time is applied.
     */
    protected abstract fun doAfterPreload()

    protected abstract fun refreshUi()

    /**
     * The last step of pause, after pauseEvent.
     */
    protected abstract fun doPause()

    protected abstract fun doResume()

    /**
     * Called on the main thread before the GL side of starting is posted. doStopContent runs after
     * the GL side of stopping has been posted.
     */
    protected abstract fun doStartContent()

    protected abstract fun doStopContent()

    protected fun onPreloadApplied() {
    }

    /**
     * Posted to the GL thread. The check throws if a game is already set.
     */
    fun startDefaultGame() {
        glThreadController.post {
            if (glThreadController.isDisposed) {
                return@post
            }
            check(gameController.game() == null)
            gameController.setGame(FootballScreen(glView))
        }
    }

    /**
     * If a game is already running, only an id is loaded, and only when that game is the shot
     * controller; nothing else changes. Otherwise the shot controller is made or reused, loads the
     * id, and becomes the game.
     */
    fun startShotGame(id: String?) {
        glThreadController.post {
            if (glThreadController.isDisposed) {
                return@post
            }
            if (isDisposed) {
                return@post
            }
            var controller = shotController
            if (gameController.game() != null) {
                if (gameController.game() == shotController && id != null) {
                    checkNotNull(shotController).loadShot(id)
                }
                return@post
            }
            if (controller == null) {
                controller = ShotController(this)
                shotController = controller
            }
            if (id != null) {
                controller.loadShot(id)
            }
            gameController.setGame(controller)
        }
    }

    /**
     * Main thread only. A null id does nothing. The choice is first recorded in the landscape
     * manager for the shown location, which must resolve or checkNotNull throws; then it is opened
     * on the GL thread.
     */
    fun selectLandscape(landscapeId: String?, zoomToIt: Boolean) {
        app.thread.Clock.mainThread.checkThread()
        check(isPreloaded) { "still preloading" }
        if (landscapeId == null) {
            return
        }
        val locationModel = modelHolder.locationModel
        val landscapeManager = YoModel.landscapeManager
        val locationId = checkNotNull(YoModel.locationManager.resolveId(locationModel.locationId))
        landscapeManager.selectLandscape(locationId, landscapeId)
        glThreadController.post {
            if (isDisposed) {
                return@post
            }
            glAtomicSelectLandscape(landscapeId, zoomToIt)
        }
    }

    /**
     * Decrements before the thread check. Example: a close with no matching open takes 0 to -1,
     * which is logged and reset to 0; no event fires and no pause is released. Before GL is
     * created, nothing is posted.
     */
    fun afterNativeWindowClosed(requestResume: Boolean = true) {
        val closingWindowCount = --myNativeWindowCounter
        if (logEnabled) {
            log("YoWindow.afterNativeWindowClosed(), nativeWindowCounter=$closingWindowCount")
        }
        app.thread.Clock.mainThread.checkThread()
        val counter = myNativeWindowCounter
        if (counter < 0) {
            Log.putInt("nativeWindowCounter", counter)
            Log.error(IllegalStateException("nativeWindowCounter < 0"))
            myNativeWindowCounter = 0
            return
        }
        windowCloseEvent.dispatch()
        if (!isGlCreated) {
            return
        }
        glThreadController.post {
            if (requestResume) {
                changePauseCount(-1)
            }
        }
    }

    private fun resumeGeoLocation() {
        YoModel.locationManager.geoLocationMonitor.acquireMonitoring()
    }

    private fun pauseGeoLocation() {
        YoModel.locationManager.geoLocationMonitor.releaseMonitoring()
    }

    /**
     * Registered in onPreloadFinish. Reselects without zoom.
     */
    private fun onLandscapeManagerChange(value: Any?) {
        log("onLandscapeManagerChange()")
        updateSelection(false)
    }

    /**
     * Ignores deltas other than selected-id, home-id, geo-location or landscape changes. The ones
     * it accepts reselect with zoom.
     */
    private fun onLocationManagerChange(e: Event) {
        val delta = (e as DeltaEvent).delta as LocationManagerDelta
        if (!delta.hasSelectedIdChange() && !delta.hasHomeIdChange() && !delta.hasGeoLocationChange() &&
            !delta.hasLandscapeChange()
        ) {
            return
        }
        updateSelection(true)
    }

    /**
     * Main thread only. Activates the accelerometer and calls the hook, then on the GL thread
     * starts the landscape nest, releases one pause and sets the model playing. stopContent
     * reverses each step.
     */
    private fun startContent() {
        app.thread.Clock.mainThread.checkThread()
        check(!isContentRunning)
        isContentRunning = true
        if (logEnabled) {
            log("YoWindow.startContent()")
        }
        accelerometerController.setActive(true)
        doStartContent()
        glThreadController.post {
            if (isDisposed) {
                return@post
            }
            glView.landscapeNest.start()
            changePauseCount(-1)
            modelHolder.setPlay(true)
        }
    }

    /**
     * The GL-side stop is posted before doStopContent runs.
     */
    private fun stopContent() {
        app.thread.Clock.mainThread.checkThread()
        check(isContentRunning)
        isContentRunning = false
        if (logEnabled) {
            log("YoWindow.stopContent()")
        }
        accelerometerController.setActive(false)
        glThreadController.post {
            if (isDisposed) {
                return@post
            }
            if (logEnabled) {
                log("YoWindow.stopContent(), before requestPause()")
            }
            glView.landscapeNest.stop()
            changePauseCount(1)
            modelHolder.setPlay(false)
        }
        doStopContent()
    }

    /**
     * In edit mode, the back action is posted to the main thread. In regular mode, only an open
     * landscape panel is closed.
     */
    fun onBackPressed() {
        val mode = viewMode
        if (mode == ViewMode.EDIT_LANDSCAPE) {
            app.thread.Clock.mainThread.post {
                editLandscapeController.onBackAction()
            }
            return
        }
        if (mode != ViewMode.REGULAR) {
            throw IllegalStateException("Unexpected")
        }
        val panel = glView.landscapeNest.panel()
        if (panel.isOpen()) {
            panel.close()
        }
    }

    /**
     * Creates the controller through the subclass on the first call and keeps it.
     */
    fun requireNativePopupAdController(): NativePopupAdController {
        var controller = nativePopupAdController
        if (controller == null) {
            controller = doCreateNativePopupAdController()
            nativePopupAdController = controller
        }
        return controller
    }

    /**
     * Creates the widget on the first call and keeps it.
     */
    fun requireLocalWidget(): AppWindowLocalWidget {
        var widget = localWidget
        if (widget == null) {
            widget = AppWindowLocalWidget(this)
            localWidget = widget
        }
        return widget
    }

    fun createBannerController(): BannerController {
        return doCreateBannerController()
    }

    /**
     * Called from onExitBackground after more than 120 s in the background.
     */
    private fun resetToHome() {
        log("resetToHome()")
        val locationManager = YoModel.locationManager
        locationManager.selectLocation("#home", true)
        locationManager.apply()
        resetEvent.dispatch()
    }

    /**
     * A running task for the same id is returned as is, and a running task for another id is
     * cancelled. It returns null when the landscape is already shown, unless force is set. The
     * finish callback disposes the task, clears the field, and dispatches landscapeChangeEvent
     * unless the task was cancelled.
     */
    fun glAtomicSelectLandscape(landscapeId: String, zoomToIt: Boolean, force: Boolean = false): OpenLandscapeTask? {
        check(isPreloaded) { "still preloading" }
        val currentTask = openLandscapeTask
        if (currentTask != null) {
            if (currentTask.landscapeId == landscapeId) {
                return currentTask
            }
            currentTask.cancel()
        }
        val landscapeView = glView.landscapeNest
        // Compares raw ids here, whereas glSelectLocationAndLandscape compares normalized ids.
        if (checkNotNull(landscapeView.landscape.info).id == landscapeId && !force) return null
        val task = OpenLandscapeTask(landscapeView, landscapeId)
        task.onFinishCallback = object : RsTask.FinishCallback {
            override fun onFinish(event: TaskEvent) {
                task.dispose()
                openLandscapeTask = null
                if (!task.isCancelled) landscapeChangeEvent.dispatch()
            }
        }
        task.start()
        glView.mainScreen().runTask(task, zoomToIt)
        openLandscapeTask = task
        return task
    }

    fun onGlCreated() {
        isGlCreated = true
        doGlCreated()
    }

    fun close() {
        doClose()
    }

    /**
     * Posted to the GL thread and skipped once that thread is disposed.
     */
    fun openSurprise(name: String) {
        glThreadController.post {
            if (glThreadController.isDisposed) {
                return@post
            }
            glView.landscape.openSurprise(name)
        }
    }

    /**
     * A second pause logs and returns without changing anything.
     */
    fun pause() {
        if (logEnabled) {
            log("App.pause()")
        }
        if (isPaused) {
            severe("App.pause(), already paused")
            return
        }
        isPaused = true
        if (YoModel.locationManager.isReady()) {
            pauseGeoLocation()
        }
        // isPaused is already true here, so updateVolume sets the volume to 0.
        if (isReady) {
            updateVolume()
        }
        val randomController = YoModel.landscapeManager.randomController
        if (randomController.onSwitch.has(randomSwitchCallback)) {
            randomController.onSwitch.remove(randomSwitchCallback)
        }
        pauseEvent.dispatch()
        doPause()
    }

    private fun afterLandscapeSelected() {
        refreshUi()
    }

    /**
     * Unlike pause, a duplicate resume logs and still runs every step.
     */
    fun resume() {
        if (logEnabled) {
            log("App.resume()")
        }
        if (!isPaused) {
            severe("App.resume(), already resumed")
        }
        isPaused = false
        if (YoModel.locationManager.isReady()) {
            resumeGeoLocation()
        }
        resumeEvent.dispatch()
        if (isReady) {
            updateVolume()
        }
        // Before the preload, afterPreload takes care of the go-live and the selection.
        if (isPreloaded) {
            glThreadController.post { goLiveIfPending() }
            updateSelection(false)
        }
        doResume()
    }

    /**
     * A cancelled task or a disposed window does nothing further. An error is logged and returns
     * with isReady left false, so none of the controllers below exist yet.
     */
    fun onPreloadFinish() {
        log("YoWindow.afterPreload()")
        val task = checkNotNull(preloadTask)
        if (logEnabled) {
            log("YoWindow.onPreloadFinish()")
        }
        if (task.isCancelled) {
            if (logEnabled) {
                log("YoWindow.onPreloadFinish(), cancelled")
                return
            }
        } else if (!isDisposed) {
            val error = task.error
            if (error != null) {
                severe("Preload task finished with an error, error=$error")
                Log.putString("error", error.toString())
                Log.error(IllegalStateException("Preload task finished with an error"))
                return
            }
            isReady = true
            editLandscapeController = EditLandscapeController(this)
            accelerometerController = AccelerometerController()
            accelerometerController.shakeSignal.add(shakeListener)
            // The accelerometer is active only if the window has already started.
            accelerometerController.setActive(!isStopped)
            gameController = FootballScreenHolder(glView)
            YoModel.locationManager.onChange.add(::onLocationManagerChange)
            YoModel.landscapeManager.onChange.add(::onLandscapeManagerChange)
            YoModel.options.onChange.add(optionsListener)
            updateAccelerometer()
            if (isStopped && isContentRunning) {
                stopContent()
            }
            updateVolume()
            refreshUi()
            // afterPreload needs the GL thread, and it is skipped if the window is disposed first.
            glThreadController.post {
                if (isDisposed) {
                    return@post
                }
                afterPreload()
            }
            doPreloadFinish()
            // The first landscape is on show.
            landscapeChangeEvent.dispatch()
            // In rd builds with screenshot mode on, the local widget opens.
            if (MpLogger.rd && DebugFlags.isScreenshotMode) {
                requireLocalWidget().open()
            }
        }
    }

    /**
     * Main thread only. The size is stored first, so it is kept even before GL exists.
     */
    fun setSurfaceSize(width: Int, height: Int) {
        app.thread.Clock.mainThread.checkThread()
        surfaceWidth = width
        surfaceHeight = height
        if (!isGlCreated) {
            return
        }
        glThreadController.post {
            // glView and its screen may not be set yet. The size event is dispatched regardless, and
            // the size fields stay readable from the main thread.
            if (this@AppWindow::glView.isInitialized && glView.isScreenPreloaded) {
                glView.mainScreen().hud.setSurfaceHeight(height)
            }
            sizeChangeEvent.dispatch()
        }
    }

    fun onEnterBackground() {
        isBackground = true
        AppPrefs.setBackgroundTimestamp(Clock.now())
    }

    /**
     * A timestamp of 0 means none was recorded. Example: after 90 s only a go-live is pending;
     * after 150 s the window also resets to home. The timestamp is reset to 0 afterwards.
     */
    fun onExitBackground() {
        isBackground = false
        val currentTimeMillis = Clock.now()
        if (AppPrefs.backgroundTimestamp != 0L) {
            if (currentTimeMillis - AppPrefs.backgroundTimestamp > 120000L) {
                resetToHome()
            }
            if (currentTimeMillis - AppPrefs.backgroundTimestamp > 60000L) {
                isGoLivePending = true
            }
            AppPrefs.setBackgroundTimestamp(0L)
        }
        // Before the preload, afterPreload performs the go-live unless the window is in the
        // background.
        if (isPreloaded) {
            glThreadController.post { goLiveIfPending() }
        }
    }

    /**
     * A duplicate start logs and continues. Content starts here only once preloaded; before that,
     * afterPreload's main-thread post starts it.
     */
    fun onStart() {
        if (logEnabled) {
            log("App.onStart()")
        }
        if (!isStopped) {
            severe("App.onStart(), already started")
        }
        isStopped = false
        startEvent.dispatch()
        preloadTask?.windowStart()
        if (isPreloaded && !isDisposed && !isContentRunning) {
            startContent()
        }
    }

    /**
     * A duplicate stop logs and continues. Content stops only if it is preloaded and running.
     */
    fun onStop() {
        if (logEnabled) {
            log("App.onStop()")
        }
        if (isStopped) {
            severe("App.onStop(), already stopped")
        }
        isStopped = true
        stopEvent.dispatch()
        preloadTask?.windowStop()
        if (isPreloaded && !isDisposed && isContentRunning) {
            stopContent()
        }
    }

    /**
     * The window handles the result first, then the caller's onFinish runs.
     */
    fun openLandscapeOrganizer(
        landscapeId: String? = null,
        options: Map<String, Any>? = null,
        onFinish: ((LandscapeOrganizerResult) -> Unit)? = null
    ) {
        nativeUi.openLandscapeOrganizer(landscapeId, options) {
            onLandscapeOrganizerResult(it)
            onFinish?.invoke(it)
        }
    }

    /**
     * Code 14 opens the surprise and returns. Codes 15 and 16 open the image picker and still go
     * through the steps below. Codes 17 to 19 return if the editor is running; otherwise they open
     * an edit page and reopen the organizer when it ends, then continue.
     */
    private fun onLandscapeOrganizerResult(result: LandscapeOrganizerResult) {
        val landscapeManager = YoModel.landscapeManager
        when (result.resultCode) {
            14 -> {
                glThreadController.post {
                    if (glThreadController.isDisposed) {
                        return@post
                    }
                    glView.landscape.openSurprise(result.surpriseId)
                }
                return
            }
            15 -> openImagePicker(WindowController.ImageSource.CAMERA)
            16 -> openImagePicker(WindowController.ImageSource.GALLERY)
            17 -> {
                val controller = editLandscapeController
                if (controller.isRunning) {
                    return
                }
                controller.editPage(controller.horizonPage) { _, _ -> openLandscapeOrganizer() }
            }
            18 -> {
                val controller = editLandscapeController
                if (controller.isRunning) {
                    return
                }
                controller.editPage(controller.panPage) { _, _ -> openLandscapeOrganizer() }
            }
            19 -> {
                val controller = editLandscapeController
                if (controller.isRunning) {
                    return
                }
                controller.editPage(controller.skyEdgePage, result.landscapeId) { _, _ -> openLandscapeOrganizer() }
            }
        }
        val locationId = YoModel.locationManager.selectedId
        val selectedLandscapeId = result.selectedLandscapeId
        val currentLandscapeId = landscapeManager.selectedLandscapeId
        val currentBinding = GeoLandscapeBinding.read(locationId)
        // With no new selection, the binding is written for the current landscape.
        val landscapeId = if (selectedLandscapeId == null) currentLandscapeId else selectedLandscapeId
        val isHome = locationId == "#home"
        var toPromptBinding = false
        // The binding prompt applies only to home with geo-location on. It is shown when the
        // landscape changed, the binding did not, and the last prompt is older than 60 s in rd
        // builds or 300 s otherwise. Example: a prompt 240 s ago outside rd gives 240000 ≤ 300000,
        // so there is no prompt. The first time, the timestamp is stamped and there is no prompt.
        if (isHome && YoModel.locationManager.isGeoLocationEnabled()) {
            val isLandscapeChange = selectedLandscapeId != null && currentLandscapeId != selectedLandscapeId
            val isBindingSame = currentBinding == result.geoLandscapeBinding
            val isBindingChange = !isBindingSame
            val timeout = if (MpLogger.rd) 60000L else 300000L
            val bindingPromptTimeout =
                Clock.now() - UiOptions.lastGeoLandscapeBindingRequestTimestamp
            var isBindingTimeout = bindingPromptTimeout > timeout
            if (UiOptions.lastGeoLandscapeBindingRequestTimestamp == 0L) {
                UiOptions.lastGeoLandscapeBindingRequestTimestamp = Clock.now()
                isBindingTimeout = false
            }
            if (isLandscapeChange && isBindingSame && isBindingTimeout) {
                toPromptBinding = true
            }
            log(
                "bindingPromptTimeout=" + bindingPromptTimeout + ", isLandscapeChange=" + isLandscapeChange +
                    ", isBindingChange=" + isBindingChange + ", isBindingTimeout=" + isBindingTimeout +
                    ", toPromptBinding=" + toPromptBinding
            )
        }
        // The result's binding is written now. The dialog's choice, if shown, overwrites it later.
        writeLandscapeBinding(landscapeId, result.geoLandscapeBinding)
        if (selectedLandscapeId != null) {
            val resolvedId = landscapeManager.resolveLandscapeId(selectedLandscapeId)
            AppOptions.setLandscapeSelected(true)
            if (NativeLandscapeIds.isNative(resolvedId)) {
                AppOptions.nativeLandscapeHistory().add(resolvedId)
            }
        }
        // The flag is consumed by updateSelection, which then forces the landscape to reopen.
        if (result.isLandscapeModified) {
            val landscapeInfo = LandscapeInfoCollection.getOrNull(landscapeId)
            if (landscapeInfo != null) {
                landscapeInfo.isReloadPending = true
            }
        }
        // onLandscapeChosen is skipped while the prompt is pending, for unlocked or created
        // landscapes, and during a guide.
        if (!toPromptBinding && !result.isLandscapeUnlocked && !result.isLandscapeCreated &&
            guideController.getCurrentGuide() == null
        ) {
            onLandscapeChosen()
        }
        // Runs before any prompt opens, so the landscape changes while the dialog is up.
        updateSelection(true)
        if (toPromptBinding) {
            val viewModel = GeoLandscapeBindingDialogViewModel(locationId)
            viewModel.selectedId.value = result.geoLandscapeBinding
            nativeUi.bindGeoLandscape(viewModel) { onGeoLandscapeBindingSelected(it as String?) }
            return
        }
        afterLandscapeSelected()
    }

    /**
     * Stamping the time makes the next prompt wait the full timeout.
     */
    private fun onGeoLandscapeBindingSelected(geoLandscapeBinding: String?) {
        UiOptions.lastGeoLandscapeBindingRequestTimestamp = Clock.now()
        writeLandscapeBinding(YoModel.landscapeManager.selectedLandscapeId, geoLandscapeBinding)
        afterLandscapeSelected()
    }

    /**
     * Main thread only. Does nothing in fixed-landscape or screenshot mode. The random
     * subscription follows the current landscape id. A landscape open in the editor takes
     * precedence, and its reload flag is cleared here and passed on as forceReload.
     */
    fun updateSelection(zoomToIt: Boolean) {
        app.thread.Clock.mainThread.checkThread()
        if (DebugFlags.isFixedLandscape || DebugFlags.isScreenshotMode) return
        val locationId = YoModel.locationManager.selectedId
        val landscapeManager = YoModel.landscapeManager
        val landscapeId = landscapeManager.findLandscapeIdForLocationId(locationId)
        val randomController = landscapeManager.randomController
        val randomListening = randomController.onSwitch.has(randomSwitchCallback)
        if ("#random" == landscapeId && !isPaused) {
            if (!randomListening) {
                randomController.onSwitch.add(randomSwitchCallback)
            }
            randomController.seeCurrent()
        } else if (randomListening) {
            randomController.onSwitch.remove(randomSwitchCallback)
        }
        var landscape = landscapeManager.resolveLandscapeId(landscapeId)
        if (editLandscapeController.isOpen) {
            // prefer opened landscape
            val openedLandscapeId = editLandscapeController.openedLandscapeId
            if (openedLandscapeId != null) {
                landscape = openedLandscapeId
            }
        }
        val landscapeInfo = LandscapeInfoCollection.getOrNull(landscape)
        var isPending = false
        if (landscapeInfo != null) {
            isPending = landscapeInfo.isReloadPending
            if (isPending) {
                landscapeInfo.isReloadPending = false
            }
        }
        if (isGlCreated) {
            G@ run {
                glThreadController.post {
                    if (isDisposed) {
                        return@post
                    }
                    glSelectLocationAndLandscape(locationId, landscape, isPending, zoomToIt)
                }
            }
        }
    }

    /**
     * Reads the weather on the calling thread and writes isCloudy on the main thread. Only
     * "partlyCloudy", "fair" and "mostlyCloudy" count as cloudy; any other value sets false.
     */
    fun updateCloudy() {
        if (glThreadController.isDisposed) {
            return
        }
        val clouds = modelHolder.mainMomentModel.weather.current.clouds.value()
        val cloudy = clouds == "partlyCloudy" || clouds == "fair" || clouds == "mostlyCloudy"
        app.thread.Clock.mainThread.post {
            isCloudy = cloudy
        }
    }

    /**
     * Increments before the thread check. The pause request is posted even before the preload;
     * changePauseCount then only adds it to pauseCount.
     */
    fun beforeNativeWindowOpen(requestPause: Boolean = true) {
        val windowOpenCount = ++myNativeWindowCounter
        if (logEnabled) {
            log("YoWindow.beforeNativeWindowOpen(), nativeWindowCounter=$windowOpenCount")
        }
        app.thread.Clock.mainThread.checkThread()
        windowOpenEvent.dispatch()
        glThreadController.post {
            if (logEnabled) {
                log("YoWindow.beforeNativeWindowOpen(), before requestPause()")
            }
            if (isDisposed) {
                return@post
            }
            if (requestPause) {
                changePauseCount(1)
            }
        }
    }

    private fun onHudChange() {
        app.thread.Clock.mainThread.post {
            if (isDisposed) {
                return@post
            }
            mainViewEvent.dispatch()
        }
    }

    /**
     * Screenshot mode always disables the accelerometer.
     */
    private fun updateAccelerometer() {
        accelerometerController.setEnabled(AppOptions.isAccelerometerEnabled() && !DebugFlags.isScreenshotMode)
    }

    /**
     * The volume is 0 while paused and the SoundOptions volume otherwise.
     */
    private fun updateVolume() {
        val volume = SoundOptions.volume
        val value = if (isPaused) 0.0f else volume
        soundManager.setVolume(value)
    }

    /**
     * Runs on the GL thread. isPreloaded is set first, so later changePauseCount calls reach the
     * render loop directly. Example: pauseCount starts at 1; one native window opened before the
     * preload makes it 2, so two pauses are requested here and startContent later releases one.
     */
    private fun afterPreload() {
        val task = checkNotNull(preloadTask)
        if (task.isCancelled) {
            log("YoWindow.afterPreload(), isPreloadCancelled")
            return
        }
        isPreloaded = true
        glView.preload(task)
        val renderLoop = glView.renderLoop()
        val count = pauseCount
        for (i in 0 until count) {
            renderLoop.requestPause()
        }
        doAfterPreload()
        val result = preloadResult
        if (result != null) {
            val moment = modelHolder.mainMomentModel.moment
            val localTime = result.localTime
            val gmt = result.gmt
            // A zero time means the preload supplied none.
            if (localTime != 0L) {
                moment.setLocalTime(localTime)
                isGoLivePending = false
            }
            if (gmt != 0L) {
                moment.setGmt(gmt)
                isGoLivePending = false
            }
            moment.apply()
        }
        onPreloadApplied()
        task.dispose()
        preloadTask = null
        // These listeners stay until dispose removes them; dispose does so only when isPreloaded
        // is set.
        modelHolder.locationModel.changeSignal.add(locationListener)
        modelHolder.mainMomentModel.eventDispatcher.add(weatherListener)
        updateCloudy()
        preloadFinishedEvent.dispatch()
        glThreadController.timer().validate()
        // The selection and content start need the main thread, which startContent checks.
        app.thread.Clock.mainThread.post {
            if (isDisposed) {
                return@post
            }
            updateSelection(false)
            if (!isStopped && !isContentRunning) {
                startContent()
            }
        }
        if (!isBackground) {
            goLiveIfPending()
        }
        attachHudListener()
    }

    /**
     * The target location is compared with the pending task's id, or with the current id. If they
     * differ, the location is selected and nothing else is done here. If a task is running for the
     * same location, nothing happens. Otherwise, normalized landscape ids are compared, counting a
     * running open task as current. force=true keeps glAtomicSelectLandscape from skipping.
     */
    private fun glSelectLocationAndLandscape(
        locationId: String,
        landscapeId: String,
        forceReload: Boolean,
        zoomToIt: Boolean
    ) {
        val currentLocationId = modelHolder.locationModel.locationId
        val task = selectLocationTask
        if ((if (task != null) task.abstractId else currentLocationId) != locationId) {
            atomicSelectLocation(locationId, zoomToIt)
            return
        }
        if (selectLocationTask != null) {
            return
        }
        var currentLandscapeId = checkNotNull(glView.landscape.info).id
        val openTask = openLandscapeTask
        if (openTask != null) {
            currentLandscapeId = openTask.landscapeId
            log("Landscape taken from openLandscapeTask(), landscapeId=" + openTask.landscapeId)
        }
        if (!forceReload) {
            if (LandscapeInfo.normalizeId(currentLandscapeId) == LandscapeInfo.normalizeId(landscapeId)) {
                return
            }
        }
        glAtomicSelectLandscape(landscapeId, zoomToIt, true)
    }

    /**
     * Main thread only. A geo location stores the pair in GeoLandscapeBinding. Any other location
     * gets the landscape id in its info, the binding argument goes unused, and the manager
     * re-applies.
     */
    fun writeLandscapeBinding(landscapeId: String, geoLandscapeBinding: String?) {
        app.thread.Clock.mainThread.checkThread()
        val locationModel = modelHolder.locationModel
        val locationId = checkNotNull(locationModel.info()).id
        if (locationModel.isGeoLocation()) {
            GeoLandscapeBinding.write(locationId, landscapeId, geoLandscapeBinding)
            return
        }
        val locationManager = YoModel.locationManager
        val editor = LocationInfoEditor.edit(locationManager.requireInfo(locationId))
        editor.setLandscapeId(landscapeId)
        editor.apply()
        locationManager.invalidate()
        locationManager.apply()
    }

    /**
     * GL thread only. If the model already shows the location, a pending task elsewhere is
     * cancelled so the view returns to it; with no pending task this does nothing. Otherwise a new
     * task replaces and cancels the old one. The old task's finish callback leaves the field alone
     * because it no longer matches.
     */
    fun atomicSelectLocation(locationId: String?, zoomToIt: Boolean) {
        glThreadController.checkThread()
        check(isPreloaded) { "still preloading" }
        if (locationId == null) {
            severe("atomicSelectLocation(), locationId=null, skipped")
            return
        }
        val locationModel = modelHolder.locationModel
        if (locationModel.locationId == locationId) {
            val pending = selectLocationTask ?: return
            selectLocationTask = null
            pending.cancel()
            // The cancelled task leaves the landscape hidden and the bar on its location.
            glView.landscapeNest.isVisible = true
            val locationBar = glView.mainScreen().hud.locationBar()
            app.thread.Clock.mainThread.post { if (!isDisposed) locationBar.setLocationId(locationId) }
            return
        }
        val landscapeView = glView.landscapeNest
        val task = SelectLocationTask(locationModel, landscapeView, locationId)
        selectLocationTask?.cancel()
        selectLocationTask = task
        task.onFinishCallback = selectLocationFinishCallback
        val locationBar = glView.mainScreen().hud.locationBar()
        // The bar starts updating on the GL thread, but its new id is set on the main thread.
        locationBar.startUpdate()
        app.thread.Clock.mainThread.post {
            if (isDisposed) {
                return@post
            }
            locationBar.setLocationId(locationId)
        }
        glView.mainScreen().runTask(task, zoomToIt)
    }

    /**
     * Queued on the renderer and skipped if the window is disposed by then.
     */
    private fun attachHudListener() {
        glView.renderer().queueEvent(object : Runnable {
            override fun run() {
                if (isDisposed) {
                    return
                }
                glView.mainScreen().hud.addListener(hudListener)
            }
        })
    }

    private fun goLiveIfPending() {
        if (isGoLivePending) {
            isGoLivePending = false
            modelHolder.momentController.goLive()
        }
    }

    /**
     * Example: after the preload, -1 releases one pause and pauseCount goes from 2 to 1. Before
     * the preload, only pauseCount changes, and afterPreload replays it.
     */
    private fun changePauseCount(value: Int) {
        if (isPreloaded) {
            val renderLoop = glView.renderLoop()
            val count = abs(value)
            for (i in 0 until count) {
                if (value > 0) {
                    renderLoop.requestPause()
                } else {
                    renderLoop.releasePause()
                }
            }
        }
        pauseCount += value
    }

    /**
     * Only allowed while the counter is 0, otherwise it throws. The count is then requested as
     * pauses on the GL thread.
     */
    fun restoreNativeWindowCounter(windowCount: Int) {
        val counter = myNativeWindowCounter
        if (counter != 0) {
            Log.putInt("myNativeWindowCounter", counter)
            throw IllegalStateException("myNativeWindowCounter is not 0")
        }
        myNativeWindowCounter = windowCount
        windowOpenEvent.dispatch()
        glThreadController.post {
            log("requesting pause, count=$windowCount")
            changePauseCount(windowCount)
        }
    }

    fun isNativeWindowOpen(): Boolean = myNativeWindowCounter > 0

    fun dispose() {
        // The screen lets go of its landscape and HUD on the GL thread, which then takes no more
        // work. Posted blocks also check isDisposed, so anything still queued becomes a no-op.
        if (isGlCreated) {
            glThreadController.runOn {
                glView.dispose3()
                glThreadController.dispose(true)
            }
        }
        isDisposed = true
        preloadTask?.cancel()
        preloadTask = null
        selectLocationTask?.cancel()
        selectLocationTask = null
        openLandscapeTask?.cancel()
        openLandscapeTask = null
        val randomController = YoModel.landscapeManager.randomController
        if (randomController.onSwitch.has(randomSwitchCallback)) {
            randomController.onSwitch.remove(randomSwitchCallback)
        }
        // Listeners added in afterPreload are removed only once preloaded. Those added in
        // onPreloadFinish are removed only once ready.
        if (isPreloaded) {
            modelHolder.locationModel.changeSignal.remove(locationListener)
            modelHolder.mainMomentModel.eventDispatcher.remove(weatherListener)
        }
        if (isReady) {
            if (editLandscapeController.isOpen) {
                editLandscapeController.dispose()
            }
            shotController?.dispose()
            shotController = null
            YoModel.locationManager.onChange.remove(::onLocationManagerChange)
            YoModel.landscapeManager.onChange.remove(::onLandscapeManagerChange)
            accelerometerController.shakeSignal.remove(shakeListener)
            accelerometerController.setActive(false)
            YoModel.options.onChange.remove(optionsListener)
        }
        // The window's models stop following their location and its weather, last.
        if (isGlCreated) {
            modelHolder.release()
        }
        // The subclass hook runs last, after everything above is released.
        doDispose()
    }

    companion object {
        @JvmField
        var isTestMode = false

        /**
         * Gates the lifecycle logging throughout the window.
         */
        @JvmField
        var logEnabled = true

        /** Debug builds keep reloading the shown location's weather (BaseScreen.startLocationLoad). */
        @JvmField
        var debugMode = false
    }

    /** Sets uiScale (the screensaver's call form). */
    fun setUiScale(value: Int) {
        uiScale = value
    }

    /** The preload task (the screensaver's call form). */
    fun getPreloadTask(): WindowPreloadTask? = preloadTask

    /** The window's models (modelHolder), as scripts name them. */
    val session: MainMomentHolder get() = modelHolder

    /** Opens [landscapeId] in the window (on its GL thread); [reset] opens it again when it is open already. */
    fun openLandscape(landscapeId: String, reset: Boolean): OpenLandscapeTask? =
        glAtomicSelectLandscape(landscapeId, false, reset)

    /** The window's screen (glView). */
    fun screen(): BaseScreen = glView

    /** The holder of the location the window shows. */
    fun locationController(): MainMomentHolder = modelHolder

    /** The window's state, for the support report. */
    val debugInfo: String
        get() = "\nwindow: $clientItem, state=$state, screenMode=$screenMode, viewMode=$viewMode, paused=$isPaused"

    /** Sends mail through the device's mail app. */
    fun mailer(): Mailer = Mailer(app.system.SystemContext.requireInstance().appContext)
}
