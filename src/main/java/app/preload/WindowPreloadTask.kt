/*
 * Runs the app window's startup as one composite task: it waits for the model load, settles on a
 * start location, builds the GL stage, and then loads the landscape for that location. The model
 * load's finish callback starts location resolution. That resolution ends in `loadLocation`
 * (preset id, selected id, geolocation or fallback path), which fixes `locationId` and
 * `landscapeId` and sets `locationResolved`. Separately, `initGlStage` builds `landscapeContext`,
 * the wait screen and `glPreloadTask`. Whichever of the two runs second triggers
 * `onLocationKnown`. That call resolves the location model, queues the landscape task into
 * `glPreloadTask` and completes the selection wait task. Meanwhile `launchStuckTimer` logs a
 * diagnostic snapshot if the launch has not finished within its timeout.
 */
package app.preload

import app.indicators.LandscapeScreen
import app.indicators.TextureFactory
import app.landscape2.Landscape
import app.landscape2.LandscapeFactory
import app.landscape2.LandscapeLoadTask2
import app.location.LocationInfo
import app.location.LocationInfoCache
import app.location.LocationInfoLoadTask
import app.location.LocationInfoRequest
import app.location.LocationRequestTask
import app.screen.BaseScreen
import id.LandscapeContext
import device.Device
import util.Strings
import runtime.MpRunnable
import debug.DebugFlags
import analytics.Analytics
import logging.Log
import rs.core.MpLogger
import rs.core.event.EventListener
import rs.core.log
import rs.core.severe
import rs.core.task.CompositeTask
import rs.core.task.ImmediateTask
import rs.core.task.RsTask
import rs.core.task.TaskEvent
import rs.core.task.WrapperTask
import rs.lib.mp.pixi.TextureAtlasLoadTask
import rs.lib.mp.pixi.UiTextureAtlasLoadTask
import splash.WaitScreenController
import startup.Bootstrap
import time.Clock
import time.Timer
import yo.core.options.AppPrefs
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.NativeLandscapeIds
import yo.lib.mp.model.landscape.eggHunt.EggHuntModel
import yo.lib.mp.model.options.EggHuntOptions

/**
 * Subclasses supply the GL screen and an optional fallback location task, and may hook
 * `onPreloadStarted`, which runs right after start-location resolution begins.
 */
abstract class WindowPreloadTask(val win: AppWindow) : CompositeTask() {
    /**
     * Assigned in `initGlStage`; any read before that throws because the property is lateinit.
     */
    lateinit var uiAtlasTask: UiTextureAtlasLoadTask
    /**
     * Replaced on every `loadLandscape` call; `landscape` below throws `IllegalStateException`
     * while this is still null.
     */
    private var landscapeTask: LandscapeLoadTask2? = null
    private lateinit var glPreloadTask: CompositeTask
    lateinit var launchStuckTimer: Timer
    protected var skipStuckTimer = false
    /**
     * Child of `glPreloadTask` that is started at once and marked done only in
     * `onLocationSelectionComplete`, after the landscape task has been queued.
     */
    private lateinit var glWaitLocationSelection: ImmediateTask
    /**
     * Set by `loadLocation` so that `initGlStage` can call `onLocationKnown` itself when the
     * location was settled before the GL stage existed.
     */
    private var locationResolved = false
    lateinit var landscapeId: String
    protected lateinit var mainLoadLandscapeTask: ImmediateTask
    lateinit var landscapeContext: LandscapeContext
    var contextCallback: ((LandscapeContext) -> Unit)? = null
    lateinit var locationId: String
    /**
     * Guards `onLocationKnown` so that it runs once; a second call is logged as an error and
     * ignored.
     */
    private var locationKnownCalled = false
    val landscape: Landscape get() = checkNotNull(landscapeTask).landscape
    val controlManager get() = win.glView.stage2.touchSystem

    protected open fun onPreloadStarted() {
    }

    protected abstract fun createLandscapeContext(clientItem: String): BaseScreen

    /**
     * Returning null makes `onFirstLocationMissing` continue immediately with a null location
     * info.
     */
    protected abstract fun createFallbackLocationTask(): RsTask?

    fun windowStart() {
        log("PreloadTask.windowStart()")
        // The timer is restarted on window start only if stuck reporting is not disabled and the
        // preload is still running.
        if (!skipStuckTimer && !isFinished) {
            launchStuckTimer.start()
        }
    }

    fun windowStop() {
        log("PreloadTask.windowStop()")
        launchStuckTimer.stop()
    }

    /**
     * Creates the timer that reports diagnostics when the launch does not finish in time.
     */
    private fun createLaunchStuckTimer() {
        // Normally 60000 ms, or 25000 ms when `MpLogger.rd` is set, so the logged message reads
        // "60 seconds" or "25 seconds" after the division by 1000.
        var timeout = 60000L
        if (MpLogger.rd) {
            timeout = 25000L
        }
        val timer = Timer(timeout, 1)
        timer.completeSignal.add(object : EventListener<Timer> {
            override fun onEvent(value: Timer) {
                log("YoWindowPreloadTask=${this@WindowPreloadTask}, .isFinished=${isFinished}")
                // The listener removes itself on its first firing, so the snapshot is written once
                // per listener.
                timer.completeSignal.remove(this)
                val manufacturer = Device.getManufacturer()
                val model = Device.getModel()
                // No report is written for one specific manufacturer, one specific model, or when
                // the low-power debug flag is on.
                if ("TrendMicro" == manufacturer || "vivo X9" == model || DebugFlags.isLowPower) {
                    return
                }

                // Each child is logged under a key that carries its index, for example
                // "preloadTask.child(0)".
                children.forEachIndexed { i, child ->
                    Log.putString("preloadTask.child($i)", child.toString())
                }
                val log = Log
                log.putString("preloadTask", toString())
                log.putBoolean("preloadTask.isDisposed", isDisposed)
                log.putBoolean("preloadTask.isStarted", isStarted)
                log.putBoolean("preloadTask.isFinished", isFinished)
                log.putBoolean("preloadTask.isCancelled", isCancelled)
                log.putString("preloadTask.error", error?.toString())
                log.putBoolean("win.isGlSurfaceCreated", win.isGlCreated)
                // `glPreloadTask` exists only after `initGlStage`; reading the lateinit field
                // earlier would throw, so its initialization is checked first.
                if (this@WindowPreloadTask::glPreloadTask.isInitialized) {
                    log.putBoolean("glPreloadTask.isRunning", glPreloadTask.isRunning)
                }
                log.putBoolean("landscapeTask.isRunning", landscapeTask?.isRunning == true)
                // The exception is passed to the log as a report, not thrown, so the preload keeps
                // running.
                val ise = IllegalStateException("Launch stuck for ${timeout / 1000} seconds")
                log.error(ise)
            }
        })
        // A stopped window leaves the timer idle; `windowStart` or `onFirstLocationKnown` start it
        // later.
        if (!win.isStopped) {
            timer.start()
        }
        launchStuckTimer = timer
    }

    /**
     * Ignores the event if the whole preload is already finished or if the UI atlas task was
     * cancelled or failed; otherwise it installs the UI atlas on the stage before `onGlReady`
     * runs.
     */
    private val uiLoadFinishListener: RsTask.FinishCallback = object : RsTask.FinishCallback {
        override fun onFinish(event: TaskEvent) {
            val task = event.task
            if (isFinished || task.isCancelled || task.error != null) {
                log("glOnUiLoadFinish() skipped")
                return
            }
            win.glView.stage2.uiAtlas = uiAtlasTask.requireUiAtlas()
            onGlReady()
        }
    }

    protected fun createGeoLocationTask(): RsTask {
        val geoLocationMonitor = YoModel.locationManager.geoLocationMonitor
        geoLocationMonitor.resumeLocationService()
        val geoLocationTask = LocationRequestTask(geoLocationMonitor)
        geoLocationTask.useLastLocation = true
        // The listener pauses the location service that is resumed just above.
        geoLocationTask.onFinishSignal.add(geoLocationListener)
        geoLocationTask.timeoutMillis = 5000
        // The request waits 5 s, or 20 s when `lifecycleCount` is 3.
        if (win.lifecycleCount == 3) {
            geoLocationTask.timeoutMillis = 20000
        }
        return geoLocationTask
    }

    private val geoLocationListener = object : EventListener<TaskEvent> {
        override fun onEvent(value: TaskEvent) {
            val lm = YoModel.locationManager
            // The service is paused before the cancellation check, so it is paused even when the
            // request was cancelled.
            lm.geoLocationMonitor.pauseLocationService()
            val task = value.target as LocationRequestTask
            if (task.isCancelled) {
                return
            }
            log("onGeoLocationAutoDetectFinish(), locationManager.isGeoLocationAvailable=" +
                    "${lm.isGeoLocationEnabled()}, locationManager.fixedHome=${lm.fixedHome}, locationInfo...\n${task.locationInfo}")
            // Auto-detect is enabled and applied before `onFirstLocationKnown` stores the detected
            // info and loads "#home".
            lm.isAutoDetect = true
            lm.apply()
            onFirstLocationKnown(task.locationInfo)
        }
    }


    override fun doInit() {
        super.doInit()
        log("YoWindowPreloadTask.doInit(), role=${win.lifecycleCount}")
        createLaunchStuckTimer()
        // Location resolution is chained to the model load's finish callback, so no location work
        // starts before the model is loaded.
        val mainLoadTask = WrapperTask(YoModel.loadTask)
        mainLoadTask.onFinishCallback = { resolveInitialLocation() }
        add(mainLoadTask)
    }

    override fun doStart() {
        super.doStart()
        if (AppWindow.logEnabled) log("Window.preload(), role=${win.lifecycleCount}")
        // `isSleeping` acts as a started flag: a second start logs an error and returns without
        // touching it.
        if (win.isSleeping) {
            Log.error(IllegalStateException("startPreload() started for the second time, skipped"))
            return
        }
        win.isSleeping = true
    }

    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        log("PreloadTask.doFinish()")
        if (isStarted) {
            launchStuckTimer.stop()
        }
        // The window is notified on every finish, whether or not the task was started.
        win.onPreloadFinish()
    }

    /**
     * Must run before any `loadLandscape` call, because it creates `landscapeContext` and
     * `glPreloadTask`, which that method uses.
     */
    fun initGlStage() {
        win.glView = createLandscapeContext(win.clientItem)
        win.glView.refresh()
        win.onGlCreated()
        val glView = win.glView
        val stage = glView.stage2
        stage.name = "App stage"
        stage.setBackgroundColor(0x117eb1)
        uiAtlasTask = createUiLoadTask()
        landscapeContext = LandscapeContext(win.glView.stage2.renderer, win.modelHolder.mainMomentModel, win.soundManager)
        landscapeContext.uiAtlasTask = uiAtlasTask
        landscapeContext.eggHuntModel = EggHuntModel(EggHuntOptions.jsonString)
        // Copied into a local so that the nullable property can be invoked after the null check.
        val contextCallback = contextCallback
        if (contextCallback != null) {
            contextCallback.invoke(landscapeContext)
        }

        Bootstrap.initialize()
        val waitScreenController = WaitScreenController(glView.glStage)
        waitScreenController.name = "WaitScreenController.App"
        glView.waitScreenController = waitScreenController
        val waitView = waitScreenController.view
        waitView.surfaceHeight = win.surfaceHeight
        stage.addChild(waitView)
        waitView.isVisible = true
        waitScreenController.start()
        // Groups the stage texture load, the UI atlas load and the location-selection wait task;
        // the landscape task is added to this group later.
        glPreloadTask = CompositeTask().also {
            it.name = "glPreloadTask"
            val loadTextures = stage.textureRepo.loadTask
            it.add(loadTextures)
            // The callback is set before the task is added, so a finish cannot be missed.
            uiAtlasTask.onFinishCallback = uiLoadFinishListener
            it.add(uiAtlasTask)

            glWaitLocationSelection = ImmediateTask()
            glWaitLocationSelection.name = "glLocationSelectedTask"
            it.add(glWaitLocationSelection)
            glWaitLocationSelection.start()
        }
        add(glPreloadTask)
        // Covers the case where the location was settled before the GL stage existed; otherwise
        // `loadLocation` posts `onLocationKnown` later.
        if (locationResolved) {
            onLocationKnown()
        }
    }

    private fun createUiLoadTask(): UiTextureAtlasLoadTask {
        // The tutorial atlas is added as a child of the UI texture task. Only on success does it
        // replace `win.stage`; a failed load leaves `win.stage` unchanged.
        controlManager.themeProvider = DpiScaleCalculator(win)
        val glStage = win.glView.glStage
        val task = TextureFactory.createTexture(glStage)
        task.name = "App.uiLoadTask"
        val atlasTask = TextureAtlasLoadTask(glStage, "ui/tutorial", 2)
        win.tutorialAtlasTask = atlasTask
        atlasTask.onFinishCallback = {
            if (atlasTask.isSuccess) {
                win.stage = checkNotNull(atlasTask.atlas)
            }
        }
        task.add(atlasTask)
        return task
    }

    /**
     * resolves main location, if missing initiates fallback location load
     *
     * @see applyLocation, onFirstLocationMissing
     */
    private fun resolveInitialLocation() {
        resolveStartLocation()
        onPreloadStarted()
    }

    /**
     * called after location info loaded
     * loads landscape
     */
    private fun onLocationSelectionComplete() {
        val session = win.modelHolder
        // Throws, with both the raw and the resolved id in the message, if resolving produced no
        // info.
        if (session.locationModel.info() == null) {
            throw RuntimeException("LocationInfo is null, locationId=${session.locationModel.locationId}, resolvedLocationId=${YoModel.locationManager.resolveId(session.locationModel.locationId)}")
        }
        val lifecycleCount = win.lifecycleCount
        // The nav button is enabled only when the stage has feature 4, location is enabled,
        // `lifecycleCount` is neither 2 nor 3, and neither trial mode nor a test run is active.
        landscapeContext.navButton.setEnabled(
                landscapeContext.stage.features.hasFeature(4) &&
                        landscapeContext.isLocationEnabled
                        && lifecycleCount != 3 && lifecycleCount != 2 && !DebugFlags.isTrialMode
                        && !DebugFlags.isTestRun
        )
        // A native id that is missing from the landscape collection is replaced by the manager's
        // default landscape id.
        if (NativeLandscapeIds.isNative(landscapeId) && LandscapeInfoCollection.getOrNull(landscapeId) == null) {
            landscapeId = YoModel.landscapeManager.defaultLandscapeId
        }
        // Passing false means `LandscapeLoadListener` sets `landscapeLoaded` to false even when
        // the load succeeds.
        loadLandscape(landscapeId, false)
        // Called after `loadLandscape`, so `glPreloadTask` is still running when that method
        // checks it.
        glWaitLocationSelection.done()
    }

    private fun onLocationKnown() {
        if (isFinished) {
            return
        }
        if (locationKnownCalled) {
            Log.error(IllegalStateException("glOnLocationKnown() is already called"))
            return
        }
        locationKnownCalled = true
        val controller = win.glView.waitScreenController
        controller.view.locationController?.let { it.locationId = locationId }
        val lm = win.modelHolder.locationModel
        // Resolution is asynchronous; the callback rechecks `isFinished` because the preload may
        // have ended in the meantime.
        lm.resolve(locationId, {
            if (isFinished) return@resolve
            onLocationSelectionComplete()
        })
    }

    /**
     * called when Gl stage ready to show any content
     * not called if uiLoadTask cancelled
     */
    private fun onGlReady() {
        val glView = win.glView
        val controller = glView.waitScreenController
        val view = controller.view
        // Returns early if the UI atlas task was cancelled, leaving the stage without a texture
        // pool or root screen.
        if (uiAtlasTask.isCancelled) {
            return
        }
        val uiAtlas = uiAtlasTask.requireUiAtlas()
        val stage = glView.stage2
        stage.setTexturePool(uiAtlas)
        controlManager.rootScreen = LandscapeScreen(controlManager, glView.screenLayout)
        val locationController = view.createLocationController()
        // `locationId` may still be unset when GL becomes ready first; `onLocationKnown` fills it
        // in later.
        if (::locationId.isInitialized) {
            locationController.locationId = locationId
        }
        view.locationController = locationController
        val thread = app.thread.Clock.mainThread
        thread.flush()
        stage.setBackgroundColor(0)
        MpLogger.rd
        // The dispatch is posted to the GL stage and then run through the window's GL thread
        // controller, and it is skipped if the window has been disposed by then.
        glView.glStage.postRunnable(object : MpRunnable {
            override fun run() {
                val th = win.glThreadController
                th.runOn {
                    val w = win
                    if (!w.isDisposed) {
                        w.locationChangeEvent.dispatch()
                    }
                }
            }
        })
    }

    private fun resolveStartLocation() {
        val lm = YoModel.locationManager
        // A preset location id from `preloadResult` wins. Otherwise `lifecycleCount` 2 forces
        // "#home", and "#home" without a fixed home goes to the missing-location path.
        val presetId = win.preloadResult?.locationId
        if (presetId != null) {
            applyLocation(presetId)
        } else {
            if (win.lifecycleCount == 2) {
                lm.selectLocation("#home", true)
            }
            val id = lm.selectedId
            if ("#home" == id && lm.fixedHome == null) {
                onFirstLocationMissing()
            } else {
                loadLocation(id)
            }
        }
    }

    /**
     * selects the given location and loads its info unless it is cached
     */
    private fun applyLocation(id: String) {
        val lm = YoModel.locationManager
        // Throws `IllegalStateException` if the id cannot be resolved.
        val resolvedId = checkNotNull(lm.resolveId(id))
        lm.selectLocation(id, "#home" == id)
        lm.save()
        // With a cache hit the location loads directly; otherwise an info request is added as a
        // child and its listener continues the flow.
        val info = LocationInfoCache.get(resolvedId)
        if (info != null) {
            loadLocation(id)
        } else {
            val request = LocationInfoRequest(resolvedId)
            request.clientItem = "app"
            val locationTask = LocationInfoLoadTask(request)
            locationTask.onFinishSignal.add(locationInfoLoadListener)
            add(locationTask, true)
        }
    }

    private val locationInfoLoadListener = object : EventListener<TaskEvent> {
        override fun onEvent(value: TaskEvent) {
            val task = value.target as LocationInfoLoadTask
            val lm = YoModel.locationManager
            // The listener detaches itself so that it handles only this one task.
            task.onFinishSignal.remove(this)
            // On cancellation or error, it falls back to the location id that `applyLocation` has
            // already selected.
            if (task.isCancelled || task.error != null) {
                val id = lm.selectedId
                loadLocation(id)
                return
            }
            val resultInfo = checkNotNull(task.locationInfo)
            val resultId = resultInfo.id
            // The id returned by the server is selected, without home semantics, and then loaded.
            lm.selectLocation(resultId, false)
            loadLocation(resultId)
        }
    }

    /**
     * called once the first location info is known (it may be null),
     * stores it and loads the home location
     */
    fun onFirstLocationKnown(locationInfo: LocationInfo?) {
        if (isFinished) {
            return
        }
        // Restarts the stuck timer if it was idle and the window is not stopped, for example after
        // a stopped start.
        if (!launchStuckTimer.isRunning && !win.isStopped) {
            log("launchStuckTimer.start(), onFirstLocationKnown()")
            launchStuckTimer.start()
        }
        val lm = YoModel.locationManager
        log("onFirstLocationKnown(), ${(locationInfo?.let { "location: ${it.name}, id=${it.id}" } ?: "info=null")}")
        lm.setLocationInfo(locationInfo)
        lm.save()
        val logger = Analytics
        logger.logEvent("on_first_location_known", null)
        // Whether a geolocation was found is judged from `fixedHome` after `setLocationInfo`, so a
        // null info is logged as not found.
        logger.logEvent(if (lm.fixedHome != null) "geo_location_found" else "geo_location_not_found", null)
        logger.logEvent("geo_location_result", hashMapOf("found" to Strings.formatBoolean(lm.fixedHome != null)))
        logger.logEvent("geo_location_enabled", hashMapOf("result" to Strings.formatBoolean(lm.isGeoLocationEnabled())))

        loadLocation("#home")
    }

    protected fun onFirstLocationMissing() {
        val lm = YoModel.locationManager
        log("onFirstLocationMissing(), locationManager.getIpLocationInfo()=${lm.ipLocationInfo}")
        // IP location is requested at most once. The request is tracked as a child only when
        // `lifecycleCount` is 3 and the request is still running.
        if (lm.ipLocationInfo == null && !lm.isIpLocationRequested) {
            val ipTask = lm.requestIpLocation()
            if (win.lifecycleCount == 3 && ipTask.isRunning) {
                add(ipTask, true)
            }
        }
        val fallbackTask = createFallbackLocationTask()
        if (fallbackTask == null) {
            onFirstLocationKnown(null)
        } else {
            add(fallbackTask, true)
        }
    }

    protected fun loadLocation(locationId: String) {
        val thread = win.glThreadController
        // Pending GL thread work is cleared before the new location takes effect.
        thread.clear()
        this.locationId = locationId
        val deathTime = AppPrefs.appDestroyTimestamp
        // A zero timestamp means no destroy time was recorded. Otherwise, a pause over 120000 ms
        // switches to home: destroyed 3 minutes ago gives 180000 > 120000, so "#home" is used.
        if (deathTime != 0L) {
            val pause = Clock.now() - deathTime
            if (pause > 2 * 60 * 1000) {
                this.locationId = "#home"
                val model = YoModel
                // The home location is selected, matching this.locationId.
                model.locationManager.selectLocation("#home", true)
                model.locationManager.save()
            }
        }
        locationResolved = true
        // A new watcher is created on each call; it is marked done by `LandscapeLoadListener` once
        // the landscape load finishes.
        mainLoadLandscapeTask = ImmediateTask()
        mainLoadLandscapeTask.name = "Load Landscape watcher"
        mainLoadLandscapeTask.isRestartAllowed = true
        add(mainLoadLandscapeTask)
        mainLoadLandscapeTask.start()
        val lm = YoModel.landscapeManager
        var theId: String = lm.findLandscapeIdForLocationId(this.locationId)
        // "#random" updates the random controller before the id is resolved to a concrete
        // landscape.
        if (theId == "#random") {
            lm.randomController.seeCurrent()
        }
        landscapeId = lm.resolveLandscapeId(theId)

        // Without a GL stage, nothing is posted here; `initGlStage` calls `onLocationKnown`
        // instead by checking `locationResolved`.
        if (win.isGlCreated) {
            win.glThreadController.post {
                if (!isFinished) {
                    onLocationKnown()
                }
            }
        }
    }

    fun loadLandscape(
        landscapeId: String,
        changeLoadTask: Boolean,
    ) {
        // Pending GL thread work is cleared before a new landscape load is queued.
        win.glThreadController.clear()
        val landscapeTask = LandscapeFactory.create(landscapeContext, landscapeId)
        landscapeTask.onFinishCallback = LandscapeLoadListener(landscapeTask, this, changeLoadTask, landscapeId)
        this.landscapeTask = landscapeTask
        // Throws `IllegalStateException` if `glPreloadTask` has already stopped running.
        check(this.glPreloadTask.isRunning)
        this.glPreloadTask.add(landscapeTask, true)
    }

    /**
     * Reports the landscape load result to its owner and then disposes the finished task.
     */
    class LandscapeLoadListener(
        private val landscapeTask: LandscapeLoadTask2,
        private val owner: WindowPreloadTask,
        private val flag: Boolean,
        private val landscapeId: String
    ) : RsTask.FinishCallback {
        override fun onFinish(event: TaskEvent) {
            val error = landscapeTask.error
            if (error != null) {
                severe("$landscapeId, Landscape load error: ${error.describe()}")
            }
            // `landscapeLoaded` is true only when the caller passed true and the load succeeded.
            owner.landscapeContext.landscapeLoaded = flag && landscapeTask.isSuccess
            owner.win.glThreadController.post {
                if (owner.isFinished) return@post
                val t = owner.mainLoadLandscapeTask
                // The watcher is completed on the GL thread, and only while the owner is still
                // unfinished and the watcher is not cancelled.
                if (!t.isCancelled) t.done()
            }
            // The task is disposed right away; the posted block reads only the owner, not this
            // task.
            landscapeTask.dispose()
        }
    }
}
