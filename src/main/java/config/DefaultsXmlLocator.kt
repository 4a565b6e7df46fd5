package config

import java.io.InputStream

/**
 * Opens the remote config defaults: an XML file of `<entry><key>..</key><value>..</value></entry>`
 * items under a `<defaultsMap>` root. Null when the build carries no defaults.
 */
fun interface DefaultsXmlLocator {
    fun open(): InputStream?
}
