package yo.lib.mp.model.ui

/**
 * What the user did in the landscape organizer: [resultCode] (14 open a surprise, 15 camera,
 * 16 gallery, 17-19 editor pages), the landscape picked and its geolocation binding.
 */
class LandscapeOrganizerResult(val resultCode: Int) {
    var landscapeId: String? = null
    var selectedLandscapeId: String? = null
    var geoLandscapeBinding: String? = null
    var surpriseId: String? = null
    var isGalleryAndCameraButtonsDiscovery: Boolean = false
    var isLandscapeModified: Boolean = false
    var isLandscapeUnlocked: Boolean = false
    var isLandscapeCreated: Boolean = false
}
