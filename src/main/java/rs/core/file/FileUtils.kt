package rs.core.file

object FileUtils {
    /** A path on this device's file system: absolute, or a file: uri. */
    fun isLocalPath(path: String): Boolean = path.startsWith("/") || path.startsWith("file:")
}
