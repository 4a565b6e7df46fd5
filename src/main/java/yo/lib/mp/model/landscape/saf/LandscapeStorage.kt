package yo.lib.mp.model.landscape.saf

import platform.Platform
import storage.Storage

/**
 * The folder the user picked for landscapes through the storage access framework; initialized
 * once its tree url is stored.
 */
class LandscapeStorage : Storage {
    override fun isInitialized(): Boolean = Platform.prefs.getString(KEY_TREE_URL, null) != null

    companion object {
        private const val KEY_TREE_URL = "landscapeStorage.treeUrl"

        /** The url of the folder tree the user picked, null before one is picked. */
        fun getTreeUrl(): String? = Platform.prefs.getString(KEY_TREE_URL, null)
    }
}
