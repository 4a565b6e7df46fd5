package location

import app.location.LocationInfo
import yo.lib.mp.model.YoModel

/** Edits a fixed location: its landscape; apply() announces the edit on the location's info. */
class LocationInfoEditor private constructor(private val info: LocationInfo) {
    fun setLandscapeId(landscapeId: String) {
        YoModel.landscapeManager.selectLandscape(info.id, landscapeId)
    }

    fun apply() {
        info.apply()
    }

    companion object {
        fun edit(info: LocationInfo): LocationInfoEditor = LocationInfoEditor(info)
    }
}
