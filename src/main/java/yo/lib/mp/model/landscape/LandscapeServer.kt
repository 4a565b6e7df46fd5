package yo.lib.mp.model.landscape

import app.system.SystemContext
import platform.Platform
import server.ServerConfig

/**
 * The landscape server: landscapes are "<base>/<shortId>" (files under it, thumbnails beside);
 * downloaded landscapes are kept under [cachePath]. The base follows the program's server setting,
 * so a debug server name ("http://127.0.0.1:8080") points it at another machine.
 */
object LandscapeServer {
    fun getLandscapeBaseUrl(): String {
        val name = ServerConfig.serverName()
        return if (name.contains("://")) "$name/l" else "https://landscape." + Platform.domain + "/l"
    }

    /** Whether [url] is a landscape of the landscape server. */
    fun isLandscapeUrl(url: String?): Boolean =
        url != null && url.startsWith(getLandscapeBaseUrl() + "/")

    /** ".../l/634" -> "634"; an id that is already short is returned as it is. */
    fun getShortId(url: String): String = url.trimEnd('/').substringAfterLast('/')

    /** The landscape id (server url) of a short id. */
    fun resolvePhotoLandscapeId(shortId: String): String = getLandscapeBaseUrl() + "/" + shortId

    fun resolvePhotoFileUrl(shortId: String, fileName: String): String =
        getLandscapeBaseUrl() + "/" + shortId + "/" + fileName

    fun resolvePhotoThumbnailUrl(shortId: String): String = resolvePhotoFileUrl(getShortId(shortId), "thumbnail.jpg")

    val cachePath: String
        get() = SystemContext.requireInstance().appContext.cacheDir.absolutePath + "/landscapes"

    fun resolveCachePath(shortId: String): String = "$cachePath/$shortId"
}
