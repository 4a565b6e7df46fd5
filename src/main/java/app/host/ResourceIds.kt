package app.host

import yo.app.R

/** Layouts of the host's settings screens. */
object LayoutIds {
    val settings: Int get() = R.layout.weather_settings
}

/** Views of the weather settings screen (weather_settings): its toolbar, rows 0 to 5 and bottom button. */
object ResourceIds {
    val toolbar: Int get() = R.id.toolbar
    val item0: Int get() = R.id.item0
    val item1: Int get() = R.id.item1
    val item2: Int get() = R.id.item2
    val item3: Int get() = R.id.item3
    val item4: Int get() = R.id.item4
    val item5: Int get() = R.id.item5
    val button: Int get() = R.id.button
}
