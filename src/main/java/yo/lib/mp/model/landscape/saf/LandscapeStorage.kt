package yo.lib.mp.model.landscape.saf

import app.system.SystemContext
import storage.Storage

/**
 * The folder the user grants (storage access framework) for the landscapes they make and import.
 * It is initialized once a folder permission is persisted.
 */
class LandscapeStorage : Storage {
    override fun isInitialized(): Boolean =
        SystemContext.requireInstance().appContext.contentResolver.persistedUriPermissions.isNotEmpty()
}
