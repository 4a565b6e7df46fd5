package viewmodel

/** A settings row as a view model shows it: its item id, title, summary and whether it shows. */
class PropertyState(val id: Int, val title: String, val summary: CharSequence, val visible: Boolean = true)
