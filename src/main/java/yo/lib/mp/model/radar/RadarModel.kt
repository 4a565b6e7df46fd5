/*
 * Holds the radar server's capabilities and authentication data, and builds the request that loads
 * them. requestLoadTask picks a base URL from debug options or remote config and decodes the
 * credentials from remote config. It keeps a single CapabilitiesLoadTask and returns it to every
 * caller until that task finishes. The task's finish callback clears it and stores any returned
 * authentication data and capabilities. The capabilities getter hides stored data once it is older
 * than a remote-config timeout, and most state access asserts the main thread.
 */
package yo.lib.mp.model.radar

import platform.Platform
import i18n.Localizer
import app.download.DownloadListener
import download.StringDecoder
import location.AuthState
import app.location.LocationInfo
import rs.core.log
import rs.core.task.RsTask
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.DebugOptions
import app.thread.Clock
import kotlin.experimental.xor

class RadarModel() {
    private var loadTask: CapabilitiesLoadTask? = null
    private var storedCapabilities: Capabilities? = null

    /**
     * Remote config stores minutes, and this converts them to milliseconds: 30 becomes 1,800,000.
     * The value is read again on every access.
     */
    val capabilitiesExpiredTimeoutMs: Long
        get() = YoModel.remoteConfig.getLongParameter("radar_capabilities_expired_timeout_min") * 60000

    /**
     * This is replaced only when a finished load returns authentication data; otherwise the
     * previous value stays.
     */
    var authenticationData: AuthenticationData? = null
        set(value) {
            Clock.mainThread().checkThread()
            field = value
        }

    val capabilities: Capabilities?
        get() {
            Clock.mainThread().checkThread()
            val data = storedCapabilities
            if (data == null) return null
            // The data counts as expired at the boundary: with a timeout of 1,800,000, a timestamp
            // of 1,000 and a current time of 1,801,000, null is returned. The stored value is
            // hidden but not cleared.
            val expired = Clock.currentTimeMs() - data.timestamp >= capabilitiesExpiredTimeoutMs
            return if (expired) null else data
        }

    private fun handleLoadTaskFinished(task: CapabilitiesLoadTask) {
        // A task without a result changes nothing, and a null field inside the result keeps the
        // previous value.
        val item = task.result ?: return
        item.authenticationData?.let {
            this.authenticationData = it
        }
        item.capabilities?.let(::setCapabilities)
    }

    private fun setCapabilities(capabilities: Capabilities) {
        Clock.mainThread().checkThread()
        log("Radar", "capabilities updated")
        storedCapabilities = capabilities
    }

    fun buildBaseUrl(locationId: String? = null): String {
        // The URL depends on remote config, so the model load must have finished; otherwise check
        // throws IllegalStateException.
        check(RsTask.isFinished(YoModel.loadTask))
        val debugOptions = DebugOptions
        // The order of precedence is the explicit debug URL, then an http URL built from the debug
        // server name and platform domain, then the remote-config URL for locationId.
        var baseUrl = debugOptions.mapServerUrl
        if (baseUrl == null) {
            val radarServerMode = debugOptions.mapServerName
            if (radarServerMode != null) {
                baseUrl = "http://${radarServerMode}.${Platform.getServerDomain()}"
            }
        }
        baseUrl = baseUrl ?: YoModel.remoteConfig.buildRadarBaseUrl(locationId)
        // fall back to plain http when the remote config marks https as broken
        if (YoModel.remoteConfig.isHttpsBroken) {
            baseUrl = baseUrl.replace("https://", "http://")
        }
        check(baseUrl.length > 0)
        check(baseUrl.length > 0)
        return baseUrl
    }

    val serverLogin: String
        get() {
            // A missing key or a failed decode both yield an empty string.
            val encoded = YoModel.remoteConfig.getString("network_id_new")
            return parseConfigString(encoded ?: "") ?: ""
        }

    val serverPassword: String
        get() {
            val encoded = YoModel.remoteConfig.getString("content_provider_id_new")
            return parseConfigString(encoded ?: "") ?: ""
        }

    fun isAuthenticationDatValid(): Boolean {
        val data = authenticationData
        // expiresIn is in seconds and timestamp is in milliseconds, so an expiresIn of 3600 stays
        // valid for 3,600,000 ms after the timestamp.
        return data != null && Clock.currentTimeMs() - data.timestamp < data.expiresIn * 1000L
    }

    fun isLoading(): Boolean {
        Clock.mainThread().checkThread()
        // This is true from requestLoadTask until the task's finish callback runs.
        return loadTask != null
    }

    fun requestLoadTask(): CapabilitiesLoadTask {
        Clock.mainThread().checkThread()
        // Repeat calls during a load get the same task, so only one capabilities request exists at
        // a time.
        loadTask?.let { return it }
        val downloadLogger = DownloadListener.factory
        // The factory may be absent; then no download item is reported and buildBaseUrl receives
        // null. When present, the item's domain is passed as locationId.
        val downloadItem = downloadLogger?.create("Radar caps")
        val baseUrl = buildBaseUrl(downloadItem?.domain())
        val task = CapabilitiesLoadTask(baseUrl, this.serverLogin, this.serverPassword)
        this.loadTask = task
        // Order matters here: the download item is reported first, then loadTask is cleared so
        // that isLoading turns false and the next request makes a new task, and only then is the
        // result applied.
        task.setOnFinishCallbackFun {
            if (downloadItem != null) downloadItem.onFinished(task.isSuccess, task.error)
            loadTask = null
            handleLoadTaskFinished(task)
        }
        return task
    }

    enum class LegendType {
        RAIN,
        SLEET,
        SNOW
    }

    class RadarLegend(val type: LegendType, val title: String, val colors: IntArray)

    companion object {
        const val LOG_TAG: String = "Radar"

        // Decodes an encoded remote config value, null when it can't be decoded
        fun parseConfigString(input: String): String? {
            try {
                val data = StringDecoder.decode(input)
                // The bytes are read as UTF-8. A null from the decoder and any thrown exception
                // both give null.
                return if (data == null) null else data.decodeToString()
            } catch (e: Exception) {
                return null
            }
        }

        val RALLELIX_LEGENDS = arrayOf(
            RadarLegend(LegendType.RAIN, "Rain", intArrayOf(0xe182, 0xa541, 0x8737, 0x6e32, 0x5f28, 0xffeb00, 0xb40000, 0x7c007c)),
            RadarLegend(LegendType.SLEET, "Sleet", intArrayOf(0xffc8de, 0x8c0a69)),
            RadarLegend(LegendType.SNOW, "Snow", intArrayOf(0x3cf0fa, 0x50055))
        )

        private fun isRadarAwareLocation(info: LocationInfo): Boolean {
            // A location counts as radar-aware if it reports radar support itself or if AuthState
            // marks its region id as a radar region. Both the icon and the label below depend on
            // this.
            return info.isRadarSupported() || AuthState.isRadarRegion(info.getRegionId())
        }

        fun isRadarAvailable(locationInfo: LocationInfo): Boolean {
            val locationIsSupported = locationInfo.isRadarSupported()
            val radarEnabledInRemoteConfig = YoModel.remoteConfig.getBoolean("rallelix_radar_enabled")
            // Either the location's own support or the remote-config flag is enough.
            return locationIsSupported || radarEnabledInRemoteConfig
        }

        private fun xorBytes(bytes: ByteArray) {
            val keyLength = "XOR_KEY_PLACEHOLDER".length
            for (i in bytes.indices) {
                bytes[i] xor "XOR_KEY_PLACEHOLDER"[i % keyLength].code.toByte()
            }
        }

        fun findRadarIconId(locationInfo: LocationInfo): String {
            return if (isRadarAwareLocation(locationInfo)) "radar_grey" else "map_grey"
        }

        fun findRadarLabel(locationInfo: LocationInfo): String {
            var label = Localizer.translate("Map")
            if (isRadarAwareLocation(locationInfo)) {
                label = Localizer.translate("Radar")
            }
            return label
        }
    }
}
