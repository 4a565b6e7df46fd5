package photos

import rs.core.file.LocalFile
import yo.lib.mp.model.landscape.LandscapeInfo

/** The landscapes made from the user's photos, kept in this device's files. */
class LandscapePhotos {
    /** Whether the landscape is one of them: its photo is in this device's files. */
    fun hasPhoto(landscapeId: String?): Boolean =
        landscapeId != null && LandscapeInfo.isLocal(landscapeId) && LocalFile(landscapeId).exists()

    companion object {
        val instance = LandscapePhotos()
    }
}
