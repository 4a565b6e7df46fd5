package yo.lib.mp.model.ui

import i18n.Localizer
import rs.core.event.ObservableValue

/**
 * The geolocation landscape binding dialog of a location: how far the landscape applies, among
 * [items] (the city of the location, or everywhere), the binding selected in it, and whether it shows.
 */
class GeoLandscapeBindingDialogViewModel(val locationId: String) {
    class Item(val id: String?, val label: String)

    val selectedId = ObservableValue<String?>(null)
    val show = ObservableValue(false)
    val title: String = Localizer.translate("Landscape for")
    val items = listOf(Item(null, Localizer.translate("Everywhere")), Item(CITY, Localizer.translate("This city")))

    fun findSelectedItem(): Item = items.firstOrNull { it.id == selectedId.value } ?: items[0]

    companion object {
        const val CITY = "city"
    }
}
