package yo.lib.mp.model

import config.DefaultsXmlLocator
import rs.core.task.RsTask

/**
 * Where the remote config's values come from: the defaults shipped with the build, then values
 * downloaded from a remote config back end where the service has one.
 */
interface RemoteConfigService {
    /** A download was made on an earlier run, so its values are at hand. */
    val wasDownloaded: Boolean

    /** False for a service without a back end: only the defaults apply. */
    val canDownload: Boolean

    fun setDebug(value: Boolean)

    /** Reads the defaults the locator opens. */
    fun createDefaultsTask(locator: DefaultsXmlLocator): RsTask

    /** Downloads fresh values from the back end. */
    fun createDownloadTask(): RsTask

    /** The value of a key: downloaded, else default; null when neither has it. */
    fun getValue(key: String): String?
}
