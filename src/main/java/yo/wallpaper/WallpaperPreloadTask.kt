/*
 * Coordinates wallpaper startup as a composite task that waits for two events, the host app
 * becoming ready and the GL surface being created, and then builds and runs a GL preload group.
 * Each event has its own child task that holds this task open, and whichever event comes second
 * starts the GL preload; isGlReady makes sure it starts only once. The preload group loads the UI
 * texture atlas and the weather preloader. Once a location is known, it also selects that location
 * on the main thread and loads its landscape, and an open location task keeps the group running
 * until that load finishes. Work moves between the main thread, the GL thread and the group's own
 * thread controller, so many steps re-check isCancelled or engine.isDestroyed before acting.
 */
package yo.wallpaper

import logging.Log
import analytics.Analytics
import app.location.LocationManager
import location.GeoLocationRequestTask
import time.units.AnimationNames
import app.indicators.TextureFactory
import host.HostApp
import settings.DeviceSettings
import app.landscape2.Landscape
import app.landscape2.LandscapeLoadTask2
import app.landscape2.LandscapeFactory
import weather2.WeatherStage
import source.LocationSource
import math.MathUtils
import rs.core.p
import rs.core.severe
import rs.core.RsError
import rs.core.event.EventListener
import rs.core.task.RsTask
import rs.core.task.TaskEvent
import rs.core.task.ThreadSwitchTask
import rs.core.task.CompositeTask
import rs.core.task.ImmediateTask
import rs.core.thread.MainThread
import rs.lib.mp.pixi.DpiUtils
import rs.lib.mp.pixi.UiTextureAtlasLoadTask
import action.Action
import app.thread.Clock
import yo.lib.mp.model.LandscapeManager
import yo.lib.mp.model.YoModel

/**
 * The engine supplies the view, GL thread, model and landscape context used throughout. It is told
 * of each stage through its onHostReady, onGlAfterHostReady, onHomeLocationRequest and
 * onPreloadFinish callbacks.
 */
class WallpaperPreloadTask(val engine: Wallpaper.WallpaperEngine): CompositeTask() {
    /**
     * Assigned and started in doInit and marked done in onHostReady; until then it keeps this
     * composite task from finishing.
     */
    private lateinit var hostReadyTask: ImmediateTask
    /**
     * Created by glPreload and null until then; glOnLocationKnown requires it to be set.
     */
    private var preloadGroup: CompositeTask? = null
    private var uiAtlas: UiTextureAtlasLoadTask? = null
    private var glReadyTask: ImmediateTask? = null
    private var locationTask: ImmediateTask? = null
    private var landscapeLoadTask: LandscapeLoadTask2? = null
    /**
     * Non-null only until the first onGLSurfaceCreated, which marks it done and clears it, so null
     * means the surface was already reported.
     */
    private var surfaceCreatedTask: RsTask? = null
    private var isHostReady = false
    private var isGlReady = false
    /**
     * Location last passed to onLocationKnown; it is compared there to skip an unchanged location,
     * and handed to the GL preload once host and surface are both ready.
     */
    private var lastLocationId: String? = null
    var landscape: Landscape? = null
    /**
     * Set in onLocationKnown; preloadLandscape throws if it is still null when the location
     * selection completes.
     */
    private var preloadLandscapeId: String? = null

    /**
     * Runs when the GL preload group finishes. It detaches itself first, then returns quietly for
     * a destroyed engine or a cancelled group. Otherwise it requires the UI atlas to have loaded,
     * hands the atlas to WeatherStage, takes the loaded landscape and tells the engine that
     * preloading is over.
     */
    private val finishListener: RsTask.FinishListener = object : RsTask.FinishListener {
        override fun onFinish(e: TaskEvent) {
            val group = checkNotNull(preloadGroup)
            group.onFinishCallback = null
            if (engine.isDestroyed || e.task.isCancelled) {
                return
            }
            val stage = engine.view.stage
            Analytics.logEvent("wallpaper_full_screen", hashMapOf("value" to AnimationNames.formatBoolean(!DeviceSettings.fullScreen.isEnabled())))
            Analytics.logEvent("wallpaper_dark_glass", hashMapOf("value" to DeviceSettings.isDarkGlass().toString()))
            val uiAtlas: UiTextureAtlasLoadTask = checkNotNull(uiAtlas)
            // A missing atlas always ends in a throw: an out-of-memory load error is rethrown as
            // its OutOfMemoryError cause after crash keys are recorded, and any other error
            // becomes an IllegalStateException.
            if (uiAtlas.getAtlas() == null) {
                var error = uiAtlas.error
                // The substituted error never has the out-of-memory id, so having no recorded
                // error also ends in the IllegalStateException.
                if (error == null) error = RsError("error", "Unknown error")
                if ("outOfMemory" != error.id) {
                    throw IllegalStateException("uiAtlas is null")
                }
                Log.setCustomKey("source", "UiAtlas load error")
                Log.setCustomKey("uiDpiId", DpiUtils.getDpiLabels()[stage.renderer.uiDpi.id])
                throw (error.cause as OutOfMemoryError)
            }
            WeatherStage.instance.setUiAtlas(uiAtlas.getResult())
            group.remove(uiAtlas)
            val landscapeLoadTask = checkNotNull(landscapeLoadTask)
            landscape = landscapeLoadTask.landscape
            // Clearing the reference means a later cancelLandscapeLoad from doFinish finds nothing
            // to cancel.
            this@WallpaperPreloadTask.landscapeLoadTask = null
            engine.onPreloadFinish()
        }
    }

    /**
     * Handles the finish of the home location request made by requestHomeLocation. It applies the
     * request's result to the location manager, then reports #home as known, which resolves the
     * landscape and queues the location reload on the GL thread.
     */
    private val locationListener: EventListener<Any> = object : EventListener<Any> {
        fun onLocationRequestFinish(e: TaskEvent) {
            val task = e.task as GeoLocationRequestTask
            val locationManager: LocationManager = HostApp.model.locationManager
            locationManager.updateFromRequest(task.locationRequest)
            locationManager.apply()
            onLocationKnown("#home")
        }

        override fun onEvent(event: Any) {
            onLocationRequestFinish(event as TaskEvent)
        }
    }

    /**
     * Both child tasks are already started, so this composite task cannot finish until onHostReady
     * marks the first done and onGLSurfaceCreated the second.
     */
    override fun doInit() {
        p("WallpaperPreloadTask.doInit(), engine=$engine")
        val task = ImmediateTask()
        hostReadyTask = task
        this.add(task)
        val task2 = ImmediateTask()
        task2.name = "Surface Created"
        task2.start()
        this.add(task2)
        surfaceCreatedTask = task2
        hostReadyTask.start()
        HostApp.runWhenReady(object : Action {
            override fun run() {
                // A late host callback after cancellation does not begin preloading.
                if (isCancelled) {
                    return
                }
                onHostReady()
            }
        })
    }

    /**
     * Cancel landscape load task if it is running.
     */
    private fun cancelLandscapeLoad() {
        val el = landscapeLoadTask
        if (el == null) {
            return
        }
        // Only a running task is cancelled, but the reference is cleared either way.
        if (el.isRunning) el.cancel()
        landscapeLoadTask = null
    }

    /**
     * Runs on the GL thread after surface creation. If the host is not ready yet it does nothing,
     * because onHostReady starts the preload later; if the preload already ran it also does
     * nothing.
     */
    private fun onSurfaceReadyIfHostReady(locationId: String?) {
        if (isCancelled) {
            return
        }
        if (!isHostReady) {
            return
        }
        if (isGlReady) {
            return
        }
        glAfterHostReady2(locationId)
    }

    fun onGLSurfaceCreated() {
        if (surfaceCreatedTask == null) {
            severe("App.onGLSurfaceCreated() called for the second time")
            return
        }
        if (isCancelled) {
            return
        }
        surfaceCreatedTask?.done()
        surfaceCreatedTask = null
        // The location is captured on the calling thread; null makes glPreload request the home
        // location instead of selecting one.
        val locationId = lastLocationId
        engine.glThread.post { onSurfaceReadyIfHostReady(locationId) }
    }

    private fun onHostReady() {
        isHostReady = true
        engine.onHostReady()
        if (HostApp.model.locationManager.getHomeInfo() != null) {
            onLocationKnown("#home")
        }
        // Reading lastLocationId after the home check matters: with saved home info it is already
        // "#home", so glPreload selects it directly and skips the geo location request.
        val locationId = lastLocationId
        val androidView = engine.view.androidView
        // If the surface is not ready yet, onGLSurfaceCreated starts the GL preload later instead.
        if (androidView.isReady()) {
            engine.glThread.queueEvent { glAfterHostReadyIfNeeded(locationId) }
        }
        Clock.mainThread().post { this.refreshWallpaper() }
        hostReadyTask.done()
    }

    /**
     * GL-thread counterpart of onSurfaceReadyIfHostReady for the host-ready path; the isGlReady
     * check turns whichever path comes second into a no-op.
     */
    private fun glAfterHostReadyIfNeeded(locationId: String?) {
        if (engine.isDestroyed) return
        if (isGlReady) return
        glAfterHostReady2(locationId)
    }

    private fun refreshWallpaper() {
        val controller = engine.controller
        controller.refresh()
    }

    /**
     * Resolves the landscape for the given location and, when the location has changed,
     * reloads it on the GL thread.
     *
     * @param locationId id of the location
     */
    private fun onLocationKnown(locationId: String) {
        p("WallpaperPreloadTask.onLocationKnown(), locationId=$locationId")
        val landscapeManager: LandscapeManager = YoModel.landscapeManager
        val landscapeId = landscapeManager.findLandscapeIdForLocationId(locationId)
        if (landscapeId == "#random") {
            landscapeManager.randomController.seeCurrent()
        }
        // The landscape id is refreshed on every call, even for an unchanged location, while the
        // reload below happens only when the location changes.
        preloadLandscapeId = landscapeManager.resolveLandscapeIdOrNull(landscapeId)
        if (lastLocationId != locationId) {
            lastLocationId = locationId
            val androidView = engine.view.androidView
            // Before the view starts nothing is queued; the stored lastLocationId is picked up
            // when the GL preload begins.
            if (androidView.isStarted()) {
                engine.glThread.queueEvent { reloadLocation(locationId) }
            }
        }
    }

    private fun reloadLocation(locationId: String) {
        if (engine.isDestroyed) {
            return
        }
        // Null means the preload group is not built yet or this task was cancelled. For example,
        // onHostReady queues this reload before glAfterHostReadyIfNeeded, so it finds null and
        // returns, and glPreload("#home") handles the location itself.
        if (glReadyTask == null) {
            return
        }
        glOnLocationKnown(locationId)
    }

    private fun glAfterHostReady2(locationId: String?) {
        p("Wallpaper.glAfterHostReady()")
        // Callers check isGlReady first, so only a direct second call reaches this throw.
        if (isGlReady) {
            throw IllegalStateException("glAfterHostReady() called for the second time")
        }
        isGlReady = true
        engine.onGlAfterHostReady()
        glPreload(locationId)
    }

    private fun glOnLocationKnown(locationId: String) {
        p("Wallpaper.glOnLocationKnown(), locationId=" + locationId + ", isPreview=" + engine.isPreview)
        if (engine.isDestroyed) {
            return
        }
        // This started task holds the preload group open until the landscape load finishes and
        // marks it done.
        val task = ImmediateTask()
        task.start()
        checkNotNull(preloadGroup).add(task)
        locationTask = task
        Clock.mainThread().post { selectLocation(locationId) }
    }

    private fun selectLocation(locationId: String) {
        if (engine.isDestroyed) {
            return
        }
        p("Wallpaper, selecting location, locationId=" + locationId + ", isPreview=" + engine.isPreview)
        engine.model.location.select(locationId) {
            // A completion arriving after destruction or cancellation skips both the landscape
            // load and the GL-ready signal.
            if (!engine.isDestroyed && !isCancelled) {
                finishGlPreload2()
            }
        }
    }

    private fun finishGlPreload2() {
        MainThread.get().assertCurrent()
        // A NaN day date is only logged, and preloading continues.
        if (MathUtils.isNaN(engine.model.momentModel.day.date)) {
            Log.logException(IllegalStateException("Wallpaper, model.momentModel.day.date is NaN"))
        }
        preloadLandscape()
        // The landscape load is started before the ready task closes, so the location task still
        // holds the group open.
        val task = glReadyTask ?: throw IllegalStateException("Required value was null.")
        task.done()
    }

    /**
     * Builds the GL preload group and starts it on its own thread controller.
     */
    private fun glPreload(locationId: String?) {
        p("Wallpaper.glPreload()")
        val androidView = engine.view.androidView
        // The group collects the UI atlas load, the GL-ready task, the weather preloader task and,
        // added now or later, either the location task or the home location request.
        val group: CompositeTask = CompositeTask().also { preloadGroup = it }
        uiAtlas = TextureFactory.createTexture(androidView).also { group.add(it, false, "successive") }
        // The landscape's controls wait for the UI atlas, as the window's landscape context does.
        engine.landscapeContext.uiAtlasTask = checkNotNull(uiAtlas)
        val task = ImmediateTask().also {
            it.start()
            group.add(it)
        }
        glReadyTask = task

        // With a known location the location task is added now; otherwise the home request is
        // posted to the main thread and the location task follows when it resolves.
        if (locationId != null) {
            glOnLocationKnown(locationId)
        } else {
            Clock.mainThread().post { requestHomeLocation(group) }
        }
        group.add(WeatherStage.instance.preloader.createTask())
        group.onFinishCallback = finishListener
        val threadController = group.threadController
        p("Before glPreloadTask.start()")
        // The group is added to this task on the main thread, then started on its own thread
        Clock.mainThread().post {
            p("Before main/add(glPreloadTask)")
            // These checks cover this task finishing or being cancelled between glPreload and this
            // posted block running.
            if (!isFinished) add(ThreadSwitchTask(group, "glPreload-thread-switch"))
            if (!isCancelled) threadController.post { if (!group.isRunning) group.start() }
        }
    }

    /**
     * On cancellation, clearing glReadyTask makes later reloadLocation calls return early, and any
     * running landscape load is cancelled on the GL thread.
     */
    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        if (isCancelled) {
            glReadyTask = null
            val androidView = engine.view.androidView
            if (androidView.isReady()) {
                engine.glThread.post { cancelLandscapeLoad()
                }
            }
        }
    }

    /**
     * Requests the home location and adds the request to the preload group.
     */
    private fun requestHomeLocation(group: CompositeTask) {
        if (engine.isDestroyed) {
            return
        }
        engine.onHomeLocationRequest()
        val locationManager = HostApp.model.locationManager
        val request = GeoLocationRequestTask(locationManager.createGeoLocationRequest())
        request.cancelUnfinishedRequests = true
        request.onFinishSignal.add(locationListener)
        // Adding the wrapped request to the group keeps the group from finishing until the request
        // completes.
        group.add(ThreadSwitchTask(request, "Wallpaper.glPreload(), threadSwitch"), true)
    }

    /**
     * Starts loading the landscape resolved for the current location.
     */
    private fun preloadLandscape() {
        val context = engine.landscapeContext
        // onLocationKnown must have resolved a landscape id before the location selection
        // completes.
        val landscapeId = preloadLandscapeId ?: throw IllegalStateException("preloadLandscapeId is null")
        p("Wallpaper.preloadLandscape(), landscapeId=$landscapeId")
        val task = LandscapeFactory.create(context, landscapeId)
        // The landscape task is not part of the group. Its finish closes the open location task,
        // and that is what lets the group finish; an already finished location task is left as it
        // is.
        task.onFinishCallback = object : RsTask.FinishListener {
            override fun onFinish(e: TaskEvent) {
                p("Wallpaper, LandscapeLoadTask.onFinish()")
                val locationTask = locationTask ?: throw IllegalStateException("Required value was null.")
                if (locationTask.isFinished) {
                    return
                }
                locationTask.done()
                this@WallpaperPreloadTask.locationTask = null
            }
        }
        val locationSource = engine.view.content.controller.locationSource
        if (locationSource != null) {
            // The setting uses the id from the landscape context options, not landscapeId, and is
            // applied on the main thread.
            val fxId = context.options.id ?: throw IllegalStateException("Required value was null.")
            Clock.mainThread().post { applyLandscapeSetting(locationSource, fxId) }
        }
        landscapeLoadTask = task
        task.start()
    }

    private fun applyLandscapeSetting(locationSource: LocationSource, landscapeId: String) {
        // Skipped if the engine was destroyed before the posted call ran.
        if (engine.isDestroyed) return
        locationSource.selectLandscape(landscapeId)
    }

    /** A task that follows this preload, for what waits on it. */
    fun createTask(): loading.LoadTask = rs.core.task.WrapperTask(this).also { it.watcher = true }
}
