package yo.lib.mp.model.ui

import rs.core.event.ObservableValue
import yo.lib.mp.model.landscape.GeoLandscapeBinding

/** The dialog asking how a geo-location's landscape is bound; selectedId is the binding chosen. */
class GeoLandscapeBindingDialogViewModel(val locationId: String) {
    val selectedId = ObservableValue(GeoLandscapeBinding.read(locationId))
}
