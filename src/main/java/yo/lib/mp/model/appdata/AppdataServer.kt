package yo.lib.mp.model.appdata

import platform.Platform
import server.ServerConfig
import yo.lib.mp.model.landscape.NativeLandscapeIds

/** The appdata server: native landscapes' resource files, one file each, under "<base>/landscape/<short id>/". */
object AppdataServer {
    private fun getBaseUrl(): String {
        val name = ServerConfig.serverName()
        return if (name.contains("://")) "$name/appdata" else "https://appdata." + Platform.domain
    }

    /** Url of the server that holds the appdata folder [basePath]: the one appdata server. */
    fun getServerUrl(basePath: String): String = getBaseUrl()

    /** Url of the landscape resources folder, or of [subPath] under it. */
    fun getLandscapeRootUrl(subPath: String?): String =
        getBaseUrl() + "/landscape" + (subPath?.let { "/$it" } ?: "")

    /**
     * Path of a landscape resource relative to the appdata landscape folder ("appdata/landscape/"):
     * "<landscape>/<file>", without a leading slash.
     */
    fun buildRelativePathForLandscapeResource(path: String): String = path.trimStart('/')

    /** The folder of a native landscape, its short id. */
    fun resolveNativeLandscapePath(landscapeId: String): String = NativeLandscapeIds.findShortId(landscapeId)
}
