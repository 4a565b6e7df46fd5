package yo.lib.mp.model.ui

import rs.core.event.ObservableValue

/** The geolocation landscape binding dialog of a location: the binding selected in it. */
class GeoLandscapeBindingDialogViewModel(val locationId: String) {
    val selectedId = ObservableValue<String?>(null)
}
