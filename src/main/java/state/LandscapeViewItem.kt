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
}
