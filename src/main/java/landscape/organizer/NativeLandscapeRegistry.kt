package landscape.organizer

import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.landscape.NativeLandscapeIds

/** The landscapes built into the program, as the organizer shows them. */
class NativeLandscapeRegistry private constructor() {
    /** The thumbnail of a native landscape: on the landscape server beside its page; null for other ids. */
    fun findThumbnailUrl(landscapeId: String): String? {
        if (!NativeLandscapeIds.isNative(landscapeId)) return null
        return LandscapeServer.getLandscapeBaseUrl() + "/" + NativeLandscapeIds.findShortId(landscapeId) + "/thumbnail.jpg"
    }

    companion object {
        val instance = NativeLandscapeRegistry()
    }
}
