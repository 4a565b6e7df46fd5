package yo.lib.mp.model.landscape

import app.thread.Clock
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.core.event.DataEvent
import rs.core.event.EventSignal
import rs.core.task.RsTask
import rs.core.thread.ThreadController

/**
 * What the program knows about one landscape: its manifest, the user's layout per orientation, and
 * the user's state for it (open count, trial, reload flags, attributes). The main-thread copy lives
 * in [LandscapeInfoCollection]; a copy for another thread follows it through [syncToMainInfo].
 * Changes are made on the fields, then apply() tells onChange listeners what changed.
 */
class LandscapeInfo(val id: String) {

    /** The user's layout for one orientation. */
    class OrientationInfo {
        var transform: LandscapeTransform? = null
    }

    /** What the landscape server says about the landscape. */
    class ServerInfo {
        var isPremium: Boolean = false
    }

    /** Dispatches a DataEvent whose data is the [LandscapeInfoDelta] of the apply(). */
    val onChange = EventSignal()

    /** Path of the landscape's files on this device, or null. */
    var localPath: String? = null

    lateinit var manifest: LandscapeManifest

    val hasManifest: Boolean
        get() = ::manifest.isInitialized

    /** The views of the manifest (the default view first). */
    val views: List<LandscapeViewInfo>
        get() = if (hasManifest) manifest.views.map { LandscapeViewInfo(this, it) } else emptyList()

    val defaultView: LandscapeViewInfo
        get() = views[0]

    var serverInfo: ServerInfo? = null

    /** When the landscape became known to the program, ms. */
    var timestamp: Long = time.Clock.now()

    var isNew: Boolean = false
    var openCounter: Int = 0
    var redownloadPending: Boolean = false
    var isReloadPending: Boolean = false

    var rewardedTrial: Boolean = false
    var trialDaysCounter: Int = 0
    /** When the trial started, ms; 0 until apply() starts it. */
    var trialTimestamp: Long = 0L

    /** True while a granted trial runs. */
    val isTrialMode: Boolean
        get() = trialDaysCounter > 0 && trialTimestamp != 0L &&
            time.Clock.now() - trialTimestamp < trialDaysCounter * time.Clock.DAY

    private val orientationInfos = HashMap<Int, OrientationInfo>()
    private val attributes = LinkedHashMap<String, JsonElement>()
    private var delta: LandscapeInfoDelta? = null
    private var mainInfoRef: LandscapeInfo? = null

    val isMainInfoAvailable: Boolean
        get() = mainInfoRef != null

    /** The main-thread info this copy follows; this info itself when it is the main one. */
    val mainInfo: LandscapeInfo
        get() = checkNotNull(mainInfoRef) { "mainInfo not available, id=$id" }

    /** orientation: 1 - portrait, 2 - landscape. */
    fun getOrientationInfo(orientation: Int): OrientationInfo =
        orientationInfos.getOrPut(orientation) { OrientationInfo() }

    fun setAttribute(key: String, value: JsonElement?) {
        if (value == null) attributes.remove(key) else attributes[key] = value
    }

    fun getJson(key: String): JsonElement? = attributes[key]

    /** The custom attributes as one JSON object. */
    val customJson: JsonObject
        get() = JsonObject(LinkedHashMap(attributes))

    /** A text attribute, or [default] when it is not set. */
    fun getString(key: String, default: String): String =
        (attributes[key] as? kotlinx.serialization.json.JsonPrimitive)?.content ?: default

    /** A true/false attribute; false when it is not set. */
    fun getBoolean(key: String): Boolean =
        (attributes[key] as? kotlinx.serialization.json.JsonPrimitive)?.content == "true"

    /** The delta the next apply() dispatches. */
    fun requestDelta(): LandscapeInfoDelta {
        val d = delta ?: LandscapeInfoDelta()
        delta = d
        return d
    }

    fun invalidateAll() {
        requestDelta().all = true
    }

    /**
     * Dispatches the pending changes, if any; the main info also saves the collection. A granted
     * trial starts counting here.
     */
    fun apply() {
        if (trialDaysCounter > 0 && trialTimestamp == 0L) {
            trialTimestamp = time.Clock.now()
        }
        if (mainInfoRef === this) LandscapeInfoCollection.apply()
        val d = delta ?: return
        delta = null
        onChange.dispatch(DataEvent("change", d))
    }

    /**
     * Finds (or creates) the main info in the collection on the main thread, copies it into this
     * info and keeps this copy following it; the returned task finishes on the calling thread.
     */
    fun syncToMainInfo(): RsTask {
        val task = RsTask()
        val thread: ThreadController = Clock.threadController
        task.start()
        Clock.mainThread.post {
            val main = LandscapeInfoCollection.getOrCreate(id)
            val url = main.manifestUrl
            if (!main.hasManifest && url != null) {
                val load = LandscapeManifestDiskLoadTask(url)
                load.onFinishCallback = {
                    val m = load.result
                    if (m != null) main.manifest = m
                    follow(main, thread, task)
                }
                load.start()
            } else {
                follow(main, thread, task)
            }
        }
        return task
    }

    /** Where the manifest of a landscape in files lives; null for server and built-in ones. */
    private val manifestUrl: String?
        get() {
            val path = localPath
            if (path != null) return if (path.startsWith("/")) "file://$path" else path
            return if (isLocal(id) || isContentUrl(id) || id.startsWith("assets://")) id else null
        }

    /** Takes this copy's listener off its main info (on the main thread); set once the copy follows it. */
    private var unfollow: (() -> Unit)? = null

    private fun follow(main: LandscapeInfo, thread: ThreadController, task: RsTask) {
        val listener = { e: DataEvent ->
            val snapshot = LandscapeInfo(id).also { it.copyFrom(main) }
            thread.post {
                if (isDisposed) return@post
                copyFrom(snapshot)
                onChange.dispatch(e)
            }
        }
        main.onChange.add(listener)
        unfollow = { main.onChange.remove(listener) }
        val first = LandscapeInfo(id).also { it.copyFrom(main) }
        thread.post {
            mainInfoRef = main
            copyFrom(first)
            task.done()
        }
    }

    private fun copyFrom(other: LandscapeInfo) {
        localPath = other.localPath
        if (other.hasManifest) manifest = other.manifest
        serverInfo = other.serverInfo
        timestamp = other.timestamp
        isNew = other.isNew
        openCounter = other.openCounter
        redownloadPending = other.redownloadPending
        isReloadPending = other.isReloadPending
        rewardedTrial = other.rewardedTrial
        trialDaysCounter = other.trialDaysCounter
        trialTimestamp = other.trialTimestamp
        orientationInfos.clear()
        other.orientationInfos.forEach { (k, v) ->
            val oi = OrientationInfo()
            oi.transform = v.transform?.let { LandscapeTransform(it) }
            orientationInfos[k] = oi
        }
        attributes.clear()
        attributes.putAll(other.attributes)
    }

    internal fun markMain() {
        mainInfoRef = this
    }

    internal fun writeJson(): JsonObject {
        val map = LinkedHashMap<String, JsonElement>()
        rs.core.json.JsonHelper.putLong(map, "timestamp", timestamp)
        rs.core.json.JsonHelper.putBoolean(map, "isNew", isNew)
        rs.core.json.JsonHelper.putInt(map, "openCounter", openCounter)
        rs.core.json.JsonHelper.putBoolean(map, "redownloadPending", redownloadPending)
        rs.core.json.JsonHelper.putBoolean(map, "rewardedTrial", rewardedTrial)
        rs.core.json.JsonHelper.putInt(map, "trialDaysCounter", trialDaysCounter)
        rs.core.json.JsonHelper.putLong(map, "trialTimestamp", trialTimestamp)
        if (attributes.isNotEmpty()) map["attributes"] = JsonObject(attributes)
        return JsonObject(map)
    }

    internal fun readJson(obj: JsonObject) {
        val h = rs.core.json.JsonHelper
        timestamp = h.getLongOrDefault(obj, "timestamp", timestamp)
        isNew = h.getBoolean(obj, "isNew", false)
        openCounter = h.getIntOrDefault(obj, "openCounter", 0)
        redownloadPending = h.getBoolean(obj, "redownloadPending", false)
        rewardedTrial = h.getBoolean(obj, "rewardedTrial", false)
        trialDaysCounter = h.getIntOrDefault(obj, "trialDaysCounter", 0)
        trialTimestamp = h.getLongOrDefault(obj, "trialTimestamp", 0L)
        (obj["attributes"] as? JsonObject)?.let { attributes.putAll(it) }
    }

    companion object {
        /** A landscape built into the program, "com.yowindow.<name>". */
        fun isNative(id: String?): Boolean = id != null && id.startsWith("com.yowindow.")

        /** A landscape on the landscape server. */
        fun isRemote(id: String?): Boolean =
            id != null && (id.startsWith("http://") || id.startsWith("https://"))

        fun isContentUrl(id: String?): Boolean = id != null && id.startsWith("content://")

        /** A landscape in this device's files. */
        fun isLocal(id: String?): Boolean =
            id != null && (id.startsWith("file://") || id.startsWith("document://") || id.startsWith("/"))

        /** The same landscape gets the same id: https for the server, no trailing slash. */
        fun normalizeId(id: String?): String? {
            if (id == null) return null
            var result = id.trim()
            if (result.startsWith("http://")) result = "https://" + result.substring("http://".length)
            return result.trimEnd('/')
        }
    }

    /** The thread this info was made on; a copy off the main thread follows its main info. */
    val threadController: ThreadController = Clock.threadController

    var isDisposed = false
        private set

    /** Stops this copy following its main info. */
    fun dispose() {
        isDisposed = true
        Clock.mainThread.post { unfollow?.invoke() }
    }

    /** Stores the current time, ms GMT, under [key]. */
    fun setGmtTimestamp(key: String) {
        setAttribute(key, kotlinx.serialization.json.JsonPrimitive(time.Clock.now()))
    }

    /** A time stored by setGmtTimestamp, or 0. */
    fun getTimestamp(key: String): Long =
        (getJson(key) as? kotlinx.serialization.json.JsonPrimitive)?.content?.toLongOrNull() ?: 0L
}
