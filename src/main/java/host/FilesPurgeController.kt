package host

import app.system.SystemContext
import app.thread.Clock
import rs.core.p
import java.io.File

/** Deletes files older than [maxAgeMs] from [folder] (the application's cache folder unless given), off the main thread. */
class FilesPurgeController(
    private val folder: File = SystemContext.requireInstance().appContext.cacheDir,
    private val maxAgeMs: Long = 7 * 24 * 60 * 60 * 1000L,
) {
    fun purge() {
        Clock.io.post {
            val limit = System.currentTimeMillis() - maxAgeMs
            var count = 0
            folder.walkBottomUp().filter { it.isFile && it.lastModified() < limit }.forEach {
                if (it.delete()) count++
            }
            if (count != 0) p("FilesPurgeController", "deleted $count files from $folder")
        }
    }
}
