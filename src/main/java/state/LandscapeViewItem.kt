package state

/** A landscape as the organizer lists it: its category, id, and what its card shows. */
class LandscapeViewItem(val category: String, var landscapeId: String) {
    var id: String? = null
    var title: String? = null
    var thumbnailUrl: String? = null
    var isLocal = false
    var isEnabled = false
    var isLocked = false
    var isNew = false
    var isTrial = false
    var downloads = 0
    var hasNightView = false
    var hasWater = false

    /** What the program knows about the landscape; null when it is not known. */
    val landscapeInfo: yo.lib.mp.model.landscape.LandscapeInfo?
        get() = yo.lib.mp.model.landscape.LandscapeInfoCollection.getOrNull(landscapeId)
}

/** A landscape item as the thumbnail loader reads it. */
typealias ViewItem = LandscapeViewItem
