/*
 * Serves remote config values from a map filled only by the defaults task, which parses the
 * locator's XML; getValue returns null until that task has run or when the key is absent. Nothing
 * is downloaded, so wasDownloaded and canDownload are false.
 */
package yo.lib.mp.model

import config.DefaultsXmlLocator
import org.w3c.dom.Element
import rs.core.log
import rs.core.severe
import rs.core.task.RsTask
import javax.xml.parsers.DocumentBuilderFactory

/**
 * The remote config service of a build without a remote config back end (Firebase Remote Config is
 * not a dependency): values are the defaults read from the build's defaults XML; there is nothing
 * to download.
 */
class DefaultsRemoteConfigService : RemoteConfigService {
    private val defaults = HashMap<String, String>()
    private var isDebug = false

    override val wasDownloaded: Boolean = false
    override val canDownload: Boolean = false

    override fun setDebug(value: Boolean) {
        isDebug = value
    }

    override fun createDefaultsTask(locator: DefaultsXmlLocator): RsTask = object : RsTask() {
        override fun doStart() {
            readDefaults(locator)
            done()
        }
    }

    /**
     * Throws on any call; canDownload being false tells callers not to ask.
     */
    override fun createDownloadTask(): RsTask =
        throw UnsupportedOperationException("No remote config back end to download from")

    override fun getValue(key: String): String? = defaults[key]

    private fun readDefaults(locator: DefaultsXmlLocator) {
        // A locator with nothing to open leaves the map empty and logs nothing.
        val input = locator.open() ?: return
        try {
            input.use {
                val document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it)
                val entries = document.getElementsByTagName("entry")
                for (i in 0 until entries.length) {
                    // Entries without a key are skipped, a missing value is stored as an empty
                    // string, and a repeated key keeps its last value.
                    val entry = entries.item(i) as? Element ?: continue
                    val key = entry.getElementsByTagName("key").item(0)?.textContent?.trim() ?: continue
                    val value = entry.getElementsByTagName("value").item(0)?.textContent ?: ""
                    defaults[key] = value
                }
            }
        } catch (e: Exception) {
            // Entries read before a parse error stay in the map.
            severe(e)
        }
        if (isDebug) log("RemoteConfig defaults: " + defaults.size)
    }
}
