package yo.lib.mp.model.ui

/**
 * What the landscape organizer returns to the window: resultCode (14 surprise, 15 camera, 16
 * gallery, 17-19 editor pages), the landscape chosen and its geo binding, and what happened.
 */
class LandscapeOrganizerResult(val resultCode: Int) {
    var landscapeId: String? = null
    var selectedLandscapeId: String? = null
    var surpriseId: String? = null
    var geoLandscapeBinding: String? = null
    var isLandscapeModified = false
    var isLandscapeUnlocked = false
    var isLandscapeCreated = false
}
