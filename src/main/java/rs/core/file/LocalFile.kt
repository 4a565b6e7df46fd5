package rs.core.file

import java.io.File

/** A file or folder of this device by its url ("file://..." or "document://...") or path. */
class LocalFile(url: String) {
    constructor(parent: String, name: String) : this(stripScheme(parent).trimEnd('/') + "/" + name)

    val path: String = stripScheme(url)

    private val file = File(path)

    val isDirectory: Boolean
        get() = file.isDirectory

    fun exists(): Boolean = file.exists()

    /** Deletes the file, or the folder with all it holds. */
    fun delete(): Boolean = file.deleteRecursively()

    /** Creates this folder and its missing parents; false when it could not be made. */
    fun mkdirs(): Boolean = file.mkdirs()

    companion object {
        private fun stripScheme(url: String): String = when {
            url.startsWith("file://") -> url.substring("file://".length)
            url.startsWith("document://") -> url.substring("document://".length)
            else -> url
        }
    }
}
