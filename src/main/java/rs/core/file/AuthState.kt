package rs.core.file

import app.system.SystemContext
import java.io.File

/** The program's private file storage: its root folder and paths under it. */
object AuthState {
    @JvmStatic
    fun getRootPath(): String = SystemContext.requireInstance().appContext.filesDir.absolutePath

    /** Whether a file exists at a path under the root folder. */
    @JvmStatic
    fun exists(path: String): Boolean = File(getRootPath(), path).exists()
}
