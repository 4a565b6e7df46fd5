/*
 * Keeps each of the user's landscapes as a subfolder of the picked tree, with the subfolder's
 * document uri string as its id. Each call resolves the tree afresh from
 * LandscapeStorage.getTreeUrl(). Lookups return null when no tree is picked, but writeFile throws
 * instead.
 */
package yo.lib.mp.model.landscape.saf

import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import app.system.SystemContext
import yo.lib.mp.model.landscape.LandscapeDiskRepository

/**
 * The user's landscapes in the folder picked through the storage access framework: one folder each,
 * its id the folder's document url.
 */
class LandscapeSafRepository : LandscapeDiskRepository() {
    private fun tree(): DocumentFile? {
        val url = LandscapeStorage.getTreeUrl() ?: return null
        return DocumentFile.fromTreeUri(SystemContext.requireInstance().appContext, Uri.parse(url))
    }

    /**
     * Searches only the tree's direct children, and matches only the exact uri string that
     * createLandscapeFolder returned.
     */
    private fun folderOf(landscapeId: String): DocumentFile? =
        tree()?.listFiles()?.firstOrNull { it.uri.toString() == landscapeId }

    override fun createLandscapeFolder(): String? =
        tree()?.createDirectory("landscape_" + System.currentTimeMillis())?.uri?.toString()

    override fun deleteLandscapeFolder(landscapeId: String) {
        folderOf(landscapeId)?.delete()
    }

    override fun writeFile(landscapeId: String, fileName: String, bytes: ByteArray) {
        val folder = checkNotNull(folderOf(landscapeId)) { "landscape folder not found, id=$landscapeId" }
        // Removes any existing file of that name first, so the new one is written in its place.
        folder.findFile(fileName)?.delete()
        // For example, photo.jpg gives image/jpeg, while .nomedia and landscape.ywlj fall to
        // application/octet-stream.
        val mimeType = when {
            fileName.endsWith(".jpg") -> "image/jpeg"
            fileName.endsWith(".png") -> "image/png"
            else -> "application/octet-stream"
        }
        val file = checkNotNull(folder.createFile(mimeType, fileName)) { "can't create $fileName" }
        val resolver = SystemContext.requireInstance().appContext.contentResolver
        checkNotNull(resolver.openOutputStream(file.uri)).use { it.write(bytes) }
    }
}
