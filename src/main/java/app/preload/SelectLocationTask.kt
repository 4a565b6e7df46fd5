/*
 * Switches the app to a location as one cancellable composite task. doStart hides the landscape
 * view. doInit adds a main-thread step that resolves the location and either selects it at once,
 * when its info is cached, or first loads that info. Selecting adds a weather load and settles the
 * landscape id, and finishCallback then adds a landscape load when that id differs from the one
 * shown. doFinish makes the view visible and installs the loaded landscape, or on cancel stops a
 * pending info load. The callbacks share locationInfoTask, resolvedLandscapeId and
 * resolvedLandscape.
 */
package app.preload

import app.landscape2.LandscapeFactory
import app.landscape2.LandscapeLoadTask2
import app.landscape2.LandscapeView2
import app.location.LocationInfoCache
import app.location.LocationInfoLoadTask
import app.location.LocationInfoRequest
import app.location.LocationModel
import action.Action
import app.thread.Clock
import rs.core.event.EventListener
import rs.core.task.CompositeTask
import rs.core.task.RsTask
import rs.core.task.TaskEvent
import rs.core.task.ThreadSwitchTask
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.NativeLandscapeIds
import weather.WeatherLoadTask
import weather.WeatherStore

class SelectLocationTask(private val location: LocationModel, private val landscapeNest: LandscapeView2, val abstractId: String) : CompositeTask() {

    /**
     * Non-null only while an info load is pending; finishCallback does nothing until it is
     * cleared.
     */
    private var locationInfoTask: LocationInfoLoadTask? = null

    /**
     * Set only when a different landscape is being loaded; doFinish installs it when no error
     * occurred.
     */
    private var resolvedLandscape: LandscapeLoadTask2? = null

    private lateinit var resolvedLandscapeId: String

    /**
     * Read only in selectLocation, so it must be set before that runs. The id set in doInit
     * ignores it and is replaced in selectLocation.
     */
    private var landscapeIdOverride: String? = null

    init {
        isUserCanCancel = true
        name = "SelectLocationTask, locationId=$abstractId"
    }

    private fun selectLocation() {
        Clock.mainThread.checkThread()
        val yoModel = YoModel
        val locationManager = yoModel.locationManager

        val request = WeatherStore.createRequest(abstractId, "current")
        request.requester = "selectLocationTask"
        val weatherLoadTask = WeatherLoadTask(request)
        weatherLoadTask.name += " from onLocationInfoKnown.SelectLocationTask"
        // The weather load gives up after 2 seconds and offers no retry.
        weatherLoadTask.timeoutMs = 2000L
        weatherLoadTask.userCanRetryAfterError = false
        add(weatherLoadTask, true)

        val landscapeManager = yoModel.landscapeManager
        resolvedLandscapeId = landscapeIdOverride ?: landscapeManager.resolveLandscapeIdForLocationId(abstractId)
        // A native id with no entry in LandscapeInfoCollection falls back to the default
        // landscape.
        if (NativeLandscapeIds.isNative(resolvedLandscapeId)) {
            val landscapeInfo = LandscapeInfoCollection.getOrNull(resolvedLandscapeId)
            if (landscapeInfo == null) {
                resolvedLandscapeId = landscapeManager.defaultLandscapeId
            }
        }
        location.select(abstractId)
    }

    fun setLandscapeIdOverride(value: String?) {
        landscapeIdOverride = value
    }

    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        if (isCancelled) {
            // On cancel, the info load is cancelled on the main thread and checked again there,
            // since it may have finished in the meantime. A cancel with no pending info load
            // leaves the view hidden.
            if (locationInfoTask != null) {
                Clock.mainThread.post {
                    val task = locationInfoTask
                    if (task != null && task.isRunning) {
                        task.cancel()
                    }
                }
                return
            }
        } else {
            landscapeNest.isVisible = true
            if (error == null) {
                resolvedLandscape?.let { landscapeNest.setLandscape(it.landscape) }
            }
        }
    }

    override fun doInit() {
        super.doInit()
        val task = ThreadSwitchTask(Clock.mainThread,
            object : Action {
                override fun run() {
                    val yoModel = YoModel
                    // Fails with IllegalStateException if the location id cannot be resolved.
                    val info = checkNotNull(yoModel.locationManager.resolveId(abstractId))
                    resolvedLandscapeId = yoModel.landscapeManager.resolveLandscapeIdForLocationId(abstractId)
                    val infoCache = LocationInfoCache
                    val geoLocationInfo = infoCache.get(info)
                    if (geoLocationInfo != null) {
                        selectLocation()
                        return
                    }
                    val request = LocationInfoRequest(info)
                    request.clientItem = "SelectLocationTask"
                    val loadTask = LocationInfoLoadTask(request)
                    loadTask.name = "LocationInfoLoadTask from SelectLocationTask"
                    loadTask.onFinishSignal.add(landscapeCompletionListener)
                    add(loadTask, true)
                    locationInfoTask = loadTask
                }
            })
        // This runs after the main-thread step. If the info is still loading at that point, it
        // returns and runs again once the info has loaded and the location is selected.
        task.onFinishCallback = finishCallback
        add(task)
    }

    override fun doStart() {
        // Hidden before the subtasks start; doFinish shows it again unless the task was cancelled.
        landscapeNest.isVisible = false
        super.doStart()
    }

    private val landscapeCompletionListener: EventListener<TaskEvent> = object : EventListener<TaskEvent> {
        override fun onEvent(value: TaskEvent) {
            val task = value.task
            task.onFinishSignal.remove(this)
            // Cleared before finishCallback runs, otherwise its pending-load check would return
            // early. A failed load stops here and nothing is selected.
            locationInfoTask = null
            if (!task.isSuccess) return
            selectLocation()
            finishCallback.onFinish(value)
        }
    }

    private val finishCallback: RsTask.FinishCallback = object : RsTask.FinishCallback {
        override fun onFinish(event: TaskEvent) {
            if (!event.task.isSuccess || locationInfoTask != null) return
            resolvedLandscape = null
            // Throws if the view's current landscape has no info.
            val fromLandscapeId = checkNotNull(landscapeNest.landscape.info).id
            if (resolvedLandscapeId != fromLandscapeId) {
                landscapeNest.resetLandscape()
            }
            val staticLoad = landscapeNest.context.staticLoad
            // The static load queue is cleared and reset even when the landscape id is unchanged.
            staticLoad.queue.clear()
            staticLoad.reset()
            if (resolvedLandscapeId != fromLandscapeId) {
                val next = LandscapeFactory.create(landscapeNest.context, resolvedLandscapeId)
                add(next, true)
                resolvedLandscape = next
            }
        }
    }
}
