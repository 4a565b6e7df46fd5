package yo.lib.mp.model.storage

import yo.lib.mp.model.landscape.saf.LandscapeStorage

/** The storage places of the program; the host sets them at start. */
object YoStorage {
    var landscapeStorageAccess: LandscapeStorage? = null

    val landscapeStorage: LandscapeStorage
        get() = checkNotNull(landscapeStorageAccess) { "YoStorage.landscapeStorageAccess is not set" }

    /** The storage access framework's folder picker came with Android 5.0. */
    fun isSafAvailable(): Boolean = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP
}

/** The landscape folder's access, as the permission settings hold it. */
typealias LandscapeStorageAccess = LandscapeStorage
