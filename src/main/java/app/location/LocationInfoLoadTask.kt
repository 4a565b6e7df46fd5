/*
 * Produces a LocationInfo for a request by running child tasks. Without coordinates and without
 * forceServer, it tries LocationInfoCache, then the database, and only then the server; otherwise
 * it goes straight to the server. The "l" node of the server reply is the primary location. When
 * that node names a city, the city comes from the cache or database, and it is downloaded again if
 * absent or if its digest differs from "e_city_digest". Each path then passes through loadCityInfo
 * into finishLoading, which merges the nodes into cached objects, links the district to its city,
 * records landscape changes and flushes the cache.
 */
package app.location

import i18n.Localizer
import platform.Platform
import logging.Log
import server.ServerConfig
import app.download.IdEncoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import rs.core.RsError
import rs.core.event.EventListener
import rs.core.json.JsonDownloadTask
import rs.core.json.JsonHelper
import rs.core.log
import rs.core.severe
import rs.core.task.CompositeTask
import rs.core.task.DownloadTask
import rs.core.task.RsTask
import rs.core.task.TaskEvent
import time.units.AnimationNames
import app.thread.Clock

class LocationInfoLoadTask(val request: LocationInfoRequest): CompositeTask() {

    /**
     * Copied onto every JsonDownloadTask this task starts.
     */
    @JvmField
    var manual: Boolean = false

    /**
     * If true then do get location info from server.
     */
    var forceServer = false

    /**
     * Passed to ServerConfig.newBuilder for both server URLs; request.clientItem is sent
     * separately as the citem parameter.
     */
    var clientItem: String? = null

    /** The device's altitude (m) and accuracy (m) when the request's coordinates came from it; NaN otherwise. */
    var altitude = Double.NaN
    var accuracy = Float.NaN

    private var expectOnDisk: Boolean = false
    /**
     * The primary and city download tasks are kept so that failure messages can report their state
     * or URL.
     */
    private var primaryTask: JsonDownloadTask? = null
    private var myCityTask: JsonDownloadTask? = null

    /**
     * Info of requested place.
     */
    var locationInfo: LocationInfo? = null
        private set

    /**
     * City info, taken from the cache or loaded from the DB.
     */
    private var dbLocationInfo: LocationInfo? = null

    /**
     * The "l" object of the primary server reply, set only after its id has been checked;
     * finishLoading throws without it.
     */
    private var locationNode: JsonObject? = null
    /**
     * The "l" object of the city reply; when it is set, it replaces dbLocationInfo as the city in
     * finishLoading.
     */
    private var serverNode: JsonObject? = null
    private var primaryFinished = false
    @JvmField
    var rawLatitude = Double.NaN
    @JvmField
    var rawLongitude = Float.NaN

    /**
     * Handles the primary download. A failed child is not handled here. A cancelled child with no
     * JSON returns quietly only if this task is cancelled too; otherwise it reaches errorFinish,
     * because null is not a JsonObject.
     */
    private val cityFinishCallback = object: RsTask.FinishCallback {
        override fun onFinish(event: TaskEvent) {
            val task = event.task as JsonDownloadTask
            primaryFinished = true

            if (task.isSuccess || task.isCancelled) {
                if (task.json == null) {
                    if (isCancelled) return
                    Log.putBoolean("task.isCancelled()", task.isCancelled)
                    Log.putString("task.getUri()", task.url)
                    Log.error(IllegalStateException("task.getJson() is null, though task is success"))
                }
                val json = task.json
                if (json !is JsonObject) {
                    errorFinish(RsError("error", Localizer.translate("Error"), "Not a json object"))
                    return
                }

                onServerResponse(task, json.jsonObject)
            }
        }
    }

    /**
     * A cancelled city download cancels this task, and a successful one continues with its JSON; a
     * failed one is not handled here.
     */
    private val cityEventListener = object: EventListener<TaskEvent> {

        fun onCityTaskFinish(value: TaskEvent) {
            val cityTask = value.task as JsonDownloadTask
            log(
                "LocationInfoLoadTask.onCityTaskFinish(), "
                        + "success=" + cityTask.isSuccess + ", json...\n"
                        + cityTask.json
            )
            if (cityTask.isCancelled) {
                if (!isCancelled) {
                    cancel()
                }
            } else if (cityTask.isSuccess) {

                val cityNode = cityTask.json?.jsonObject
                onCityJsonReceived(cityNode)
            }
        }

        override fun onEvent(value: TaskEvent) {
            onCityTaskFinish(value)
        }
    }

    init {
        // The constructor must run on the main thread; a missing request.clientItem is only
        // logged.
        Clock.mainThread.checkThread()
        if (request.clientItem == null) {
            Log.error(IllegalStateException("request.clientItem missing"))
        }
        name = "LocationInfoLoadTask"
        label = "Loading location details..."
    }

    /**
     * Compares fresh landscape items with those cached before updateNode, matching them with
     * equals through indexOf. old is null for a newly created info, so then nothing is recorded.
     * Example: a new item equal to an old one, with version 2 against 1, is marked updated and
     * added. One matching nothing is marked new and added. Equal versions only clear the updated
     * flag. Old items absent from the new list are not recorded.
     */
    private fun mergeLandscapes(info: LocationInfo, old: Array<LocationInfoData.LandscapeItem>?) {
        val _new = info.data().landscapes()
        if (_new != null && old != null) {
            val update = info.update()
            val ncl = old.toList()
            for (ni in _new) {
                val oiIndex = ncl.indexOf(ni)
                if (oiIndex == -1) {
                    // not found, then it is new
                    ni.setNew(true)
                    update.landscapeItems.add(ni)
                    log("LocationInfoLoadTask.checkLandscapeUpdates(), new landscape found " + ni.name())
                } else {
                    val oi = old[oiIndex]
                    ni.setUpdated(false)
                    if (oi.version < ni.version) {
                        // landscape item on server has newer version
                        ni.setUpdated(true)
                        update.landscapeItems.add(ni)
                    }
                }
            }
        }
    }

    companion object {

        /**
         * An id takes precedence over coordinates. A request with neither only logs a severe
         * message and still returns a URL. Example: an id request with apiVersion 2, no flags and
         * request.clientItem "c" yields base + "&id=" + encoded id +
         * "&citem=c&output=json&format=2" + suffix.
         */
        private fun buildUrl(request: LocationInfoRequest, clientItem: String?): String {
            val serverConfig = ServerConfig
            val b = serverConfig.newBuilder(clientItem)
            if (ServerConfig.apiVersion < 2) {
                // for protocol version < 2
                b.append("&detail=full")
            }
            val id = request.abstractId
            if (id != null) {
                val s = IdEncoder.encode(id)
                b.append("&id=")
                b.append(s)
            } else if (request.hasCoords()) {
                b.append("&lat=")
                b.append(LocationManager.formatLat(request.getLat()))
                b.append("&lon=")
                b.append(LocationManager.formatLon(request.getLon()))
            } else {
                severe("poor ServerLocationInfoRequest")
            }
            if (request.background) {
                b.append("&background")
            }
            if (request.noCache) {
                val s = AnimationNames.nextName()
                b.append("&no_cache=").append(s)
            }
            request.clientItem?.let {
                b.append("&citem=$it")
            }
            return b.append("&output=json&format=2")
                .append(serverConfig.urlSuffix())
                .toString()
        }
    }

    /**
     * Downloads only the city, with flags and clientItem copied from the original request. The
     * reply goes through cityEventListener to onCityJsonReceived and then loadCityInfo.
     */
    private fun startCityLoad(cityLocationId: String) {
        val r = LocationInfoRequest(cityLocationId)
        r.background = request.background
        r.noCache = request.noCache
        if (request.clientItem == null) {
            Log.error(IllegalStateException("request.clientItem missing"))
        }
        r.clientItem = request.clientItem
        r.background = request.background

        val uri = buildUrl(r, clientItem)
        val task = JsonDownloadTask(uri)
        task.manual = manual
        task.userCanRetryAfterError = userCanRetryAfterError
        task.onFinishSignal.add(cityEventListener)
        add(task)
        myCityTask = task
    }

    private fun startServerLoad() {
        val url = buildUrl(request, clientItem)
        val task = JsonDownloadTask(url)
        task.manual = manual
        task.userCanRetryAfterError = userCanRetryAfterError
        task.onFinishCallback = cityFinishCallback
        add(task)
        primaryTask = task
    }

    /**
     * The argument is the city from the cache or database, or null. The city is downloaded again
     * when it is null or when its digest differs from the reply's e_city_digest. A missing digest
     * is only logged, and the stored city is used.
     */
    private fun onPrimaryLoaded(locationInfo: LocationInfo?) {
        dbLocationInfo = locationInfo
        val node = checkNotNull(locationNode)
        val cityLocationId =
            checkNotNull(JsonHelper.getString(node, "city"))
        if (locationInfo == null) {
            // that means we do not have info from db, so load the city
            startCityLoad(cityLocationId)
            return
        }
        var cityDigest = JsonHelper.getString(node, "e_city_digest")
        if (cityDigest != null) {
            if (locationInfo.data().digest() != cityDigest) {
                // city digest changed, so load the city info
                startCityLoad(cityLocationId)
                return
            }
        } else {
            Log.putString("request", request.toString())
            Log.error(IllegalStateException("LocationInfoLoadTask.onPrimaryTaskSuccess(), city digest missing"))
        }
        loadCityInfo()
    }

    /**
     * A null city reply throws; otherwise the city's "l" node is kept for finishLoading.
     */
    private fun onCityJsonReceived(o: JsonObject?) {
        serverNode = JsonHelper.getObjectAtPath(o, "l")
        if (o == null) {
            val message = """
     locationNode is null, myCityTask.url=${myCityTask?.url}, json...
     $o
     """
            throw IllegalStateException(message.trimIndent())
        }

        loadCityInfo()
    }

    private fun onCityDbLoadFinish(event: TaskEvent) {
        val cityLoader = event.task as LocationInfoDbLoadTask
        onPrimaryLoaded(cityLoader.locationInfo)
    }

    /**
     * Handles the database result for the requested id itself. A stored district must hold a city
     * whose digest equals its cityDigest, or check throws. When nothing is stored, the server is
     * asked.
     */
    private fun onDbLoadFinish(event: TaskEvent) {
        val loader = event.task as LocationInfoDbLoadTask
        val locationInfo = loader.locationInfo
        this.locationInfo = locationInfo
        if (locationInfo != null) {
            if (locationInfo.data().isDistrict) {
                val cityInfo = checkNotNull(locationInfo.getCity())
                check(locationInfo.data().cityDigest() == cityInfo.data().digest())
            }
            return
        }
        if (expectOnDisk) {
            Log.putString("locationId", request.abstractId)
            throw IllegalStateException("LocationInfo not found, but expected on disk")
        }

        startServerLoad()
    }

    /**
     * When the platform gives a weather data URL, that file is downloaded first and finishLoading
     * runs from its finish callback; otherwise finishLoading runs at once.
     */
    private fun loadCityInfo() {
        val weatherDataUrl = Platform.locationService().weatherDataUrl()
        if (weatherDataUrl != null) {
            val loader = DownloadTask(weatherDataUrl)
            loader.onFinishCallback = {
                finishLoading()
            }
            add(loader)
            return
        }
        finishLoading()
    }

    private fun finishLoading() {
        // The cache must not be loading, because entries are read and put below.
        check(!LocationInfoCache.isLoading())
        log("LocationInfoLoadTask.onDownloadFinish(), request=" + request)
        val primaryLocationNode = locationNode
        if (primaryLocationNode == null) {
            throw IllegalStateException(
                "primaryLocationNode is null"
                        + ", request=" + request
                        + ", onPrimaryTaskFinishCalled=" + primaryFinished
                        + ", primaryTask.isSuccess()=" + (primaryTask?.isSuccess ?: "null")
            )
        }
        val locationId = IdUtils.normalize(
            JsonHelper.getString(primaryLocationNode, "id")
        )
        // A missing id only logs and returns, leaving locationInfo unset; onServerResponse already
        // throws on such nodes.
        if (locationId == null) {
            Log.putString("request", request.toString())
            Log.putString("node", JsonHelper.toPrettyString(locationNode))
            Log.error(IllegalStateException("LocationInfoLoadTask.doFinish(), node.id is null"))
            return
        }

        // Starts from the city found by onPrimaryLoaded. If a city reply arrived, the cached entry
        // for its id is updated in place and flagged all; otherwise a new entry is cached.
        var cityInfo = dbLocationInfo
        val sn = serverNode
        if (sn != null) {
            val cityId = IdUtils.normalize(
                JsonHelper.getString(sn, "id")
            )
            cityInfo = LocationInfoCache.get(cityId)
            if (cityInfo != null) {
                cityInfo.data().updateNode(sn)
                cityInfo.update().all = true
            } else {
                val cd = LocationInfoData(sn)
                cityInfo = LocationInfo(cd)
                LocationInfoCache.put(cityInfo)
            }
        }
        // The old landscapes are taken before updateNode changes the cached data, so that
        // mergeLandscapes can compare them.
        var landscape: Array<LocationInfoData.LandscapeItem>? = null
        val existingInfo = LocationInfoCache.get(locationId)
        val info: LocationInfo
        if (existingInfo != null) {
            info = existingInfo
            landscape = existingInfo.data().landscapes()
            info.data().updateNode(primaryLocationNode)
        } else {
            val data = LocationInfoData(primaryLocationNode)
            info = LocationInfo(data)
            if (LocationInfoCache.isLoading()) {
                throw IllegalStateException("LocationInfoCache is loading before an attempt to put() info")
            }
            LocationInfoCache.put(info)
        }
        if (info.data().isDistrict && (cityInfo == null)) {
            throw IllegalStateException("district with no cityInfo")
        }
        locationInfo = info
        info.setCity(cityInfo)

        // A pending digest moves from the location to its city only if the city has none of its
        // own.
        if (cityInfo != null && info.pendingDigest != null && cityInfo.pendingDigest == null) {
            // apply pending digest to a city
            cityInfo.pendingDigest = info.pendingDigest
            info.pendingDigest = null
        }
        mergeLandscapes(info, landscape)
        // apply and flush run only after every cache entry and update flag has been set.
        info.apply()
        LocationInfoCache.flush()
    }

    /**
     * Drops references once the task has finished, so locationInfo can only be read before this
     * runs.
     */
    override fun doAfterFinish() {
        primaryTask = null
        myCityTask = null
        locationInfo = null
        locationNode = null
        serverNode = null
    }

    /**
     * The id of the "l" node must normalize to non-null; otherwise the task throws with the
     * payload in the message. A node without "city" skips the city step. Otherwise the city comes
     * from the cache or from a LocationInfoDbLoadTask, whose result reaches onPrimaryLoaded
     * through onCityDbLoadFinish.
     */
    private fun onServerResponse(task: JsonDownloadTask, json: JsonObject?) {
        if (json == null) {
            throw IllegalStateException("json is null")
        }
        val primaryLocationNode = JsonHelper.getObjectAtPath(json, "l")
        if (IdUtils.normalize(
                JsonHelper.getString(primaryLocationNode, "id")
            ) == null
        ) {
            Log.putString("url", task.url)
            val message = """
    id is null
    locationNode...
    ${JsonHelper.toPrettyString(primaryLocationNode)}, json...
    $json
    """
            throw IllegalStateException(message.trimIndent())
        }
        locationNode = primaryLocationNode
        val cityId = JsonHelper.getString(primaryLocationNode, "city")
        if (cityId == null) {
            // there is no city for this location
            loadCityInfo()
            return
        }

        val cachedCityInfo = LocationInfoCache.get(cityId)
        if (cachedCityInfo != null) {
            onPrimaryLoaded(cachedCityInfo)
        } else {
            val loader = LocationInfoDbLoadTask(cityId)
            loader.onFinishSignal.add(::onCityDbLoadFinish)
            add(loader)
        }
    }

    /**
     * Only a request without coordinates and without forceServer is served locally, and requireId
     * throws if such a request has no id. A cache hit sets locationInfo and adds no child, and a
     * cached district must already have its city.
     */
    override fun doInit() {
        val request = request
        log("LocationInfoLoadTask.doInit(), request=$request, task.name=" + name)

        if (!request.hasCoords() && !forceServer) {
            val id = request.requireId()
            val info = LocationInfoCache.get(id)
            locationInfo = info
            if (info != null) {
                if (info.data().isDistrict && (info.getCity() == null)) {
                    throw IllegalStateException("Required value was null.")
                }
            } else {
                val loader = LocationInfoDbLoadTask(id)
                loader.onFinishSignal.add(::onDbLoadFinish)
                add(loader)
            }
        } else {
            // must download from server:
            // we are forcing reloading location info
            // or location id is not loaded, so we have only coordinates
            startServerLoad()
        }
    }
}
