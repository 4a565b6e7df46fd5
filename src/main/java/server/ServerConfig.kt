package server

import i18n.Localizer
import platform.Platform
import yo.core.options.DebugOptions2

/**
 * The program's own server (locations, weather): its name, the URL its requests start with and
 * the protocol version the client speaks. The debug option "yoserverName" points it elsewhere;
 * a name given with its scheme ("http://127.0.0.1:8080") is taken as the whole base URL.
 */
object ServerConfig {
    const val apiVersion = 2

    /** The server's name when no debug override is set. */
    val defaultName: String
        get() = "yo." + Platform.domain

    fun serverName(): String = DebugOptions2.serverName ?: ("yo." + Platform.domain)

    fun serverUrl(): String {
        val name = serverName()
        return if (name.contains("://")) name else "https://$name"
    }

    fun apiPath(): String = "/api/location"

    /** A request to the location API, with the client item when there is one; parameters follow with "&". */
    fun newBuilder(clientItem: String?): StringBuilder {
        val b = StringBuilder(serverUrl()).append(apiPath()).append("?v=").append(apiVersion)
        if (clientItem != null) b.append("&client=").append(clientItem)
        return b
    }

    /** The parameters every request ends with: the user's language. */
    fun urlSuffix(): String = "&lang=" + Localizer.getLanguage()

    /** The user content server: "ugc." on the root domain, or the debug server when one is named with its scheme. */
    fun ugcUrl(): String = DebugOptions2.serverName?.takeIf { it.contains("://") } ?: ("https://ugc." + Platform.domain)
}
