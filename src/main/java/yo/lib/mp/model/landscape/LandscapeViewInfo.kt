package yo.lib.mp.model.landscape

/** One view (day, night, ...) of a landscape: its manifest within the landscape's info. */
class LandscapeViewInfo(val landscapeInfo: LandscapeInfo, val manifest: LandscapeViewManifest) {
    val id: String?
        get() = manifest.id

    companion object {
        const val ID_NIGHT = "night"
    }
}
