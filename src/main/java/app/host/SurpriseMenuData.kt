package app.host

import i18n.Localizer

/** The surprise menu's entries: the id chosen and the label shown. */
class SurpriseMenuData {
    class Item(val id: String, val label: String)

    val items = listOf(
        Item("amelie", Localizer.translate("Amelie")),
        Item("fiesta", Localizer.translate("Fiesta")),
        Item("football", Localizer.translate("Football")),
        Item("snow_globus", "Snow Globus"),
        Item("fillwords", "Fillwords"),
    )
}
