package locator

import platform.Locator
import java.io.File
import java.util.zip.ZipFile

/**
 * A file on disk by its path; "archive.zip:entry" names an entry of a zip archive. A relative path
 * ("landscape/share/wave", also written "assets://landscape/share/wave") names one of the
 * application's assets (the built-in files).
 */
class PathLocator(val path: String) : Locator {
    override fun readBytes(): ByteArray {
        val i = path.indexOf(".zip:")
        if (i == -1 && !path.startsWith("/")) return platform.ResourceLocator(path.removePrefix("assets://")).readBytes()
        if (i == -1) return File(path).readBytes()
        val archive = path.substring(0, i + 4)
        val entryName = path.substring(i + 5)
        // An archive among the assets is read whole, then its entry found.
        if (!archive.startsWith("/")) {
            java.util.zip.ZipInputStream(PathLocator(archive).readBytes().inputStream()).use { zip ->
                while (true) {
                    val entry = zip.nextEntry ?: throw java.io.FileNotFoundException(path)
                    if (entry.name == entryName) return zip.readBytes()
                }
            }
        }
        return ZipFile(archive).use { zip ->
            val entry = zip.getEntry(entryName) ?: throw java.io.FileNotFoundException(path)
            zip.getInputStream(entry).use { it.readBytes() }
        }
    }

    override fun toString(): String = path
}
