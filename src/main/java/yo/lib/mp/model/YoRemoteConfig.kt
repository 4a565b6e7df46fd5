package yo.lib.mp.model

import rs.core.event.EventSignal
import rs.core.task.RsTask

/**
 * The program's remote config: named parameters (product ids, ad units, timeouts, switches) read
 * from the service's values. onChange is dispatched when the values are loaded.
 */
class YoRemoteConfig {
    var service: RemoteConfigService = DefaultsRemoteConfigService()

    val onChange = EventSignal()

    var isLoaded = false
        private set

    val wasDownloaded: Boolean
        get() = service.wasDownloaded

    val isDownloadRequired: Boolean
        get() = service.canDownload

    fun setLoaded(value: Boolean) {
        if (isLoaded == value) return
        isLoaded = value
        onChange.dispatch()
    }

    fun createDownloadTask(): RsTask = service.createDownloadTask()

    fun getString(key: String): String? = service.getValue(key)

    fun requireString(key: String): String = checkNotNull(getString(key)) { "Remote config parameter $key missing" }

    /** "true" or "1" (any case) is true; anything else, or a missing value, false. */
    fun getBoolean(key: String): Boolean {
        val value = getString(key)?.trim() ?: return false
        return value.equals("true", ignoreCase = true) || value == "1"
    }

    /** 0 when the value is missing or not a number. */
    fun getLongParameter(key: String): Long = getString(key)?.trim()?.toLongOrNull() ?: 0L

    /** The radar map server's base URL. */
    fun buildRadarBaseUrl(): String = "https://radar." + platform.Platform.domain

    /** The radar server's base URL for a download of [domain] (the download listener's choice; the default server when null). */
    fun buildRadarBaseUrl(domain: String?): String = "https://" + (domain ?: "radar." + platform.Platform.domain) + "/"

    /** Set ("https_broken") where https connections fail: URLs fall back to plain http. */
    val isHttpsBroken: Boolean
        get() = getBoolean("https_broken")

    companion object {
        /** Debug: values are not taken from the cache of an earlier download. */
        @JvmField
        var DEBUG_NO_CACHE = false

        private const val PREF_LAST_DOWNLOAD_ATTEMPT = "remoteConfig.lastDownloadAttempt"

        /** Forgets when a download was last tried, so the next load tries one (after an app update). */
        fun resetLastDownloadAttemptTimestamp() {
            platform.Platform.prefs.edit().remove(PREF_LAST_DOWNLOAD_ATTEMPT).apply()
        }
    }
}
