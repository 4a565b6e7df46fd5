package yo.lib.mp.model.landscape.saf

import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import app.system.SystemContext
import platform.Platform
import storage.Storage

/**
 * The folder the user picked for landscapes through the storage access framework; initialized
 * once its tree url is stored.
 */
class LandscapeStorage : Storage {
    override fun isInitialized(): Boolean = Platform.prefs.getString(KEY_TREE_URL, null) != null

    /** The user's own landscapes (the picked folder itself) and the imported ones (its "imported" folder). */
    enum class StorageDirType {
        MY,
        IMPORTED
    }

    /** The folder for landscapes of [type] in the picked folder, made when missing; null before a folder is picked. */
    fun findOrCreateDir(type: StorageDirType): DocumentFile? {
        val url = getTreeUrl() ?: return null
        val tree = DocumentFile.fromTreeUri(SystemContext.requireInstance().appContext, Uri.parse(url)) ?: return null
        return when (type) {
            StorageDirType.MY -> tree
            StorageDirType.IMPORTED -> tree.findFile("imported") ?: tree.createDirectory("imported")
        }
    }

    companion object {
        private const val KEY_TREE_URL = "landscapeStorage.treeUrl"

        /** The url of the folder tree the user picked, null before one is picked. */
        fun getTreeUrl(): String? = Platform.prefs.getString(KEY_TREE_URL, null)
    }
}
