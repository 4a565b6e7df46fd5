package rs.core.file

import app.system.SystemContext
import java.io.File

/** The program's private file storage: its root folder and paths under it. */
object AuthState {
    @JvmStatic
    fun getRootPath(): String = SystemContext.requireInstance().appContext.filesDir.absolutePath

    /** Whether a file exists: one of the assets by its "assets://" url, else a file at a path under the root folder. */
    @JvmStatic
    fun exists(path: String): Boolean =
        if (path.startsWith("assets://")) runCatching { SystemContext.requireInstance().appContext.assets.open(path.removePrefix("assets://")).close() }.isSuccess
        else File(getRootPath(), path).exists()
}
