package rs.core.file

object FileUtils {
    /** A path on this device's file system: absolute, or a file: uri. */
    fun isLocalPath(path: String): Boolean = path.startsWith("/") || path.startsWith("file:")

    /** Deletes the folder and everything in it; true when it is gone. */
    fun deleteDirectory(dir: java.io.File): Boolean = dir.deleteRecursively()

    /** Whether the file or folder at the path or content: url is there. */
    fun exists(path: String): Boolean {
        if (!path.startsWith("content:")) return java.io.File(path.removePrefix("file://")).exists()
        val resolver = app.system.SystemContext.requireInstance().appContext.contentResolver
        val uri = android.net.Uri.parse(path)
        if (android.provider.DocumentsContract.isTreeUri(uri)) {
            return resolver.persistedUriPermissions.any { path.startsWith(it.uri.toString()) }
        }
        return runCatching { resolver.openInputStream(uri)?.close() != null }.getOrDefault(false)
    }
}
