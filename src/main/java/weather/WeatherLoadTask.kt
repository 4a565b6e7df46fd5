package weather

import app.download.IdEncoder
import records.WeatherRecord
import records.WeatherRecordLoaded
import rs.core.RsError
import rs.core.json.JsonDownloadTask
import rs.core.json.JsonHelper
import rs.core.log
import rs.core.task.CompositeTask
import rs.core.task.RsTask
import rs.core.task.TaskEvent
import rs.core.task.TimeoutTask
import server.ServerConfig
import time.Clock
import yo.lib.mp.model.YoModel

/**
 * Loads a location's current weather or forecast (the request's requestId) from the program's
 * server into the weather cache. A record that is still fresh is not loaded again unless
 * [forceUpdate] is set. The server answers `{"w": {"providerId", "updateTime", "expireTime",
 * "current"|"forecast": {...}, "alerts": {...}}}`; a failed load leaves the error on the record.
 */
class WeatherLoadTask(val request: WeatherRequest) : CompositeTask() {
    /** Load even when the cached record is still fresh. */
    var forceUpdate = false

    /** When above 0, the download is given up after this many ms. */
    var timeoutMs = 0L

    /** The record the load produced, null until it finishes. */
    var record: WeatherRecord? = null
        private set

    private var download: JsonDownloadTask? = null

    init {
        name = "WeatherLoadTask, $request"
    }

    override fun doInit() {
        val cache = WeatherStore.cache
        val cached = cache.findRecord(request, false)
        if (!forceUpdate && cached != null && cached.isUpdated()) {
            record = cached
            return
        }
        val locationId = YoModel.locationManager.resolveId(request.getLocationId())
        if (locationId == null) {
            errorFinish(RsError("error", "Location unknown", "request=$request"))
            return
        }
        val task = JsonDownloadTask(buildUrl(locationId))
        task.userCanRetryAfterError = userCanRetryAfterError
        task.onFinishCallback = { e: TaskEvent -> onDownloadFinish(locationId, task, e) }
        download = task
        val child: RsTask = if (timeoutMs > 0) TimeoutTask(timeoutMs, task) else task
        add(child)
    }

    private fun onDownloadFinish(locationId: String, task: JsonDownloadTask, e: TaskEvent) {
        val cache = WeatherStore.cache
        val error = task.error
        val node = JsonHelper.getObjectAtPath(task.json, "w")
        val weather = JsonHelper.getObjectAtPath(node, request.requestId)
        if (task.isCancelled) return
        if (error != null || node == null || weather == null) {
            val failed = cache.findRecord(request, true) ?: WeatherRecord(locationId, request.requestId)
            failed.error = error ?: RsError("error", "Weather missing", "url=${task.url}")
            cache.put(failed)
            record = failed
            log("WeatherLoadTask, error=${failed.error}, request=$request")
            return
        }
        val loaded = WeatherRecordLoaded(
            locationId,
            request.requestId,
            weather,
            JsonHelper.getString(node, "providerId"),
            JsonHelper.getObjectAtPath(node, "alerts"),
        )
        loaded.downloadTime = JsonHelper.getString(node, "updateTime")?.let { Clock.parse(it) } ?: Clock.now()
        loaded.expirationTime = JsonHelper.getString(node, "expireTime")?.let { Clock.parse(it) } ?: 0L
        cache.put(loaded)
        record = loaded
    }

    private fun buildUrl(locationId: String): String {
        val b = ServerConfig.newBuilder(null)
        b.append("&request=").append(request.requestId)
        b.append("&id=").append(IdEncoder.encode(locationId))
        request.providerId?.let { b.append("&provider=").append(IdEncoder.encode(it)) }
        if (request.background) b.append("&background")
        request.clientItem?.let { b.append("&citem=").append(it) }
        return b.append("&output=json&format=2").append(ServerConfig.urlSuffix()).toString()
    }
}
