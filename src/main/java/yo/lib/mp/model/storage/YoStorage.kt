package yo.lib.mp.model.storage

import yo.lib.mp.model.landscape.saf.LandscapeStorage

/** The storage places of the program; the host sets them at start. */
object YoStorage {
    var landscapeStorageAccess: LandscapeStorage? = null

    val landscapeStorage: LandscapeStorage
        get() = checkNotNull(landscapeStorageAccess) { "YoStorage.landscapeStorageAccess is not set" }
}
