package rs.core.file

import java.io.File

/** A file or folder of the file system at [path]. */
class FsEntry(val path: String) {
    private val file = File(path)

    val name: String
        get() = file.name

    fun isDirectory(): Boolean = file.isDirectory

    /** The entries of this folder; null when it is not a readable folder. */
    fun listChildren(): List<FsEntry>? = file.listFiles()?.map { FsEntry(it.path) }

    fun findChild(name: String): FsEntry? = File(file, name).takeIf { it.exists() }?.let { FsEntry(it.path) }
}
