package commonui

/** An item of a menu list: its id, icon (a drawable resource, or none), label and emoji. */
class MenuItemModel(val id: String, val icon: Int?, val label: String) {
    var emoji: String? = null
}
