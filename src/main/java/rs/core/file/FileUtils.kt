package rs.core.file

object FileUtils {
    /** A path on this device's file system: absolute, or a file: uri. */
    fun isLocalPath(path: String): Boolean = path.startsWith("/") || path.startsWith("file:")

    /** Deletes the folder and everything in it; true when it is gone. */
    fun deleteDirectory(dir: java.io.File): Boolean = dir.deleteRecursively()
}
