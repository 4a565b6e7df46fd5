/*
 * Fetches location info for one GeoLocation at a time, then refreshes weather. download stores the
 * location as pending and starts a CompositeTask holding a LocationInfoLoadTask. On success, that
 * task's info goes to GeoLocationMonitor and weather loads are added to the same composite.
 * pendingLocation marks an unfinished download. It is cleared on success so that onFinishDownload
 * can call finish, and it is kept on error so that RetryHandler or a restored connection restarts
 * the download. finish cancels retries, stops listening to NetworkMonitor and resets all state.
 */
package app.location

import concurrent.RetryHandler
import geo.GeoLocation
import network.NetworkMonitor
import rs.core.p
import rs.core.severe
import rs.core.task.CompositeTask
import rs.core.task.TaskEvent
import weather.WeatherLoadTask
import weather.WeatherStore
import yo.lib.mp.model.YoModel

class SimpleLocationInfoDownloader(private val clientItem: String) : LocationDownloader() {

    private val retryAction: () -> Unit = { this.onRetry() }

    /**
     * Retries go to onRetry, which rebuilds the composite through restartDownload.
     */
    private val retryHandler = RetryHandler(retryAction).also {
        it.name = "SimpleLocationInfoDownloader"
        it.setEnabled(true)
    }

    private var downloadTask: CompositeTask? = null
    private var currentTask: LocationInfoLoadTask? = null
    /**
     * Non-null from download until success or finish; isDownloading reports exactly this.
     */
    private var pendingLocation: GeoLocation? = null

    private var currentEnabled = false
    private var forecastEnabled = false

    private var forcedForecast = false

    private fun checkPendingLocation() {
        if (pendingLocation == null) throw IllegalStateException("pendingLocation is null")
    }

    private fun verifyPendingLocation() {
        if (pendingLocation == null) throw IllegalStateException("pendingLocation is null")
    }

    private fun throwTaskInfoNull() {
        throw IllegalStateException("task.info is null")
    }

    private fun throwCompositeTaskNull() {
        throw IllegalStateException("compositeTask is null")
    }

    private fun createCompositeTask(updateLocationInfo: Boolean): CompositeTask {
        val result = CompositeTask()

        // The composite starts with only the info load. onTaskFinish adds weather tasks to it on
        // success, so the composite keeps running after the info load ends.
        val task = createLoadTask(updateLocationInfo)

        task.onFinishCallback = { e -> onCurrentTaskFinish(task, e) }

        currentTask = task
        result.add(task)

        return result
    }

    private fun onCurrentTaskFinish(task: LocationInfoLoadTask, e: TaskEvent) {
        onTaskFinish(task)
    }

    private fun createLoadTask(updateLocationInfo: Boolean): LocationInfoLoadTask {
        val location = checkNotNull(pendingLocation)
        // Coordinates go into the request as Float. Altitude and accuracy stay on the task so
        // onTaskFinish can pass them to onLocationInfoKnown.
        val request = LocationInfoRequest(location.latitude.toFloat(), location.longitude.toFloat())
        request.clientItem = clientItem
        val task = LocationInfoLoadTask(request)
        task.forceServer = true
        task.altitude = location.altitude
        task.accuracy = location.accuracy
        task.manual = updateLocationInfo
        task.name = "LocationInfoLoadTask from SimpleLocationInfoDownloader"
        return task
    }

    private fun onFinishDownload(e: TaskEvent) {
        // A pending location means a retry or a restart still continues this download.
        if (pendingLocation != null) return
        this.finish()
    }

    private fun finish() {
        p("SimpleGeoLocationInfoDownloader.finish()")

        this.retryHandler.cancel()

        NetworkMonitor.onChange.remove(::onConnectionChange)

        downloadTask = null
        currentTask = null
        pendingLocation = null
    }

    private fun onRetry() {
        p("SimpleLocationInfoDownloader.onRetry()")

        checkNotNull(pendingLocation)

        this.restartDownload()
    }

    private fun onConnectionChange(value: Any?) {
        if (GeoLocationMonitor.debugEnabled) p("SimpleLocationInfoDownloader.onConnectionChange(), networkConnected=${NetworkMonitor.isConnected()}")

        // Restarts only when a connection is present and a location is pending, which resumes a
        // download that was deferred while offline.
        if (NetworkMonitor.isConnected() && this.isDownloading()) {
            this.restartDownload()
        }
    }

    private fun onTaskFinish(task: LocationInfoLoadTask) {
        p("SimpleLocationInfoDownloader.onTaskFinish()")

        if (task.error != null) {
            p("error=${task.error}")
        }
        else if (task.isCancelled) {
            p("cancelled")
        }
        else if (task.isSuccess) {
            val monitor = YoModel.locationManager.geoLocationMonitor

            if (task.locationInfo == null) {
                throwTaskInfoNull()
            }

            val info = checkNotNull(task.locationInfo)

            monitor.onLocationInfoKnown(
                task.request.getLat().toDouble(),
                task.request.getLon().toDouble(),
                task.altitude,
                task.accuracy,
                info
            )

            if (downloadTask == null) {
                throwCompositeTaskNull()
            }

            val compositeTask = checkNotNull(downloadTask)

            if (currentEnabled) {
                val request = WeatherStore.createRequest("#home", "current")
                request.clientItem = clientItem
                val currentTask = WeatherLoadTask(request)
                currentTask.forceUpdate = true
                currentTask.onFinishCallback = { e -> logCurrentTaskFinish(currentTask, e) }
                compositeTask.add(currentTask)
            }

            val requestType = WeatherStore.getProviderId("#home", "current")

            // The forecast loads when forced, or when it is enabled and the current provider id is
            // not "nowcasting".
            if (forcedForecast || (forecastEnabled && requestType != "nowcasting")) {
                val request = WeatherStore.createRequest("#home", "forecast")
                val forecastTask = WeatherLoadTask(request)
                forecastTask.forceUpdate = true
                forecastTask.onFinishCallback = { e -> logForecastTaskFinish(forecastTask, e) }
                compositeTask.add(forecastTask)
            }

            // Clearing the location lets onFinishDownload call finish once the added weather tasks
            // end.
            pendingLocation = null
        }

        // On error the location stays pending, so onFinishDownload leaves the state alone and the
        // scheduled retry restarts from the same location. A cancelled task neither retries nor
        // clears the location.
        if (task.error != null) {
            if (task.isSuccess)
                verifyPendingLocation()
            else
                checkPendingLocation()

            checkNotNull(pendingLocation)
            retryHandler.scheduleRetry()
        }
    }

    private fun logCurrentTaskFinish(
        currentTask: WeatherLoadTask,
        e: TaskEvent
    ) {
        p(
            ("currentTask.onFinish()" +
                    if (currentTask.isSuccess) "success" else "error=" + currentTask.error)
        )
    }

    private fun logForecastTaskFinish(
        forecastTask: WeatherLoadTask,
        e: TaskEvent
    ) {
        p(
            ("forecastTask.onFinish(), " + if (forecastTask.isSuccess) "success" else
                "error=" + forecastTask.error)
        )
    }

    private fun restartDownload() {
        val lastTask = downloadTask
        if (lastTask != null && lastTask.isRunning) {
            lastTask.cancel()
        }

        // A restart always passes false for updateLocationInfo, whatever the original download
        // used.
        val task = this.createCompositeTask(false)
        downloadTask = task
        // Like download, this attaches onFinishDownload, so finish is called when a restarted task
        // completes.
        task.onFinishSignal.addOnce { e: TaskEvent -> this.onFinishDownload(e) }
        task.start()
    }

    override fun download(location: GeoLocation, updateLocationInfo: Boolean) {
        p("SimpleLocationInfoDownloader.download(), (${location.latitude}, ${location.longitude})")

        // A second download replaces the first: the old composite is cancelled and the state is
        // reset before the new location is stored.
        if (pendingLocation != null) {
            severe("download(), download is already in progress, unexpected. Cancelling the previous download.")
            downloadTask?.cancel()
            this.finish()
        }

        pendingLocation = location

        NetworkMonitor.onChange.add(::onConnectionChange)

        // While offline, the location stays pending with the network listener attached.
        // onConnectionChange starts the download when the connection returns.
        if (!NetworkMonitor.isConnected()) {
            return
        }

        val task = this.createCompositeTask(updateLocationInfo)

        downloadTask = task

        task.onFinishSignal.addOnce { e: TaskEvent -> this.onFinishDownload(e) }
        task.start()
    }

    override fun isDownloading(): Boolean {
        return pendingLocation != null
    }
}
