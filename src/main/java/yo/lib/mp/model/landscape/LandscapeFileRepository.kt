package yo.lib.mp.model.landscape

import app.system.SystemContext
import java.io.File

/** The user's landscapes in the program's own files (the default): one folder each, its id a file url. */
class LandscapeFileRepository : LandscapeDiskRepository() {
    private val rootDir: File
        get() = File(SystemContext.requireInstance().appContext.filesDir, "author")

    private fun folderOf(landscapeId: String): File = File(landscapeId.removePrefix("file://"))

    override fun createLandscapeFolder(): String? {
        val dir = File(rootDir, "landscape_" + System.currentTimeMillis())
        // mkdirs also returns false when the folder already exists, so a second id made in the
        // same millisecond comes back null.
        if (!dir.mkdirs()) return null
        return "file://" + dir.absolutePath
    }

    override fun deleteLandscapeFolder(landscapeId: String) {
        folderOf(landscapeId).deleteRecursively()
    }

    override fun writeFile(landscapeId: String, fileName: String, bytes: ByteArray) {
        val dir = folderOf(landscapeId)
        dir.mkdirs()
        File(dir, fileName).writeBytes(bytes)
    }
}
