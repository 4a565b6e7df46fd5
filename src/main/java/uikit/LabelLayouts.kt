package uikit

import yo.app.R

/** Layouts of the radar time line's time labels: a plain one and the selected one. */
object LabelLayouts {
    val label = R.layout.time_line_label
    val selectedLabel = R.layout.time_line_selected_label
}

/** Colours of the radar's controls. */
object Colors {
    val progressTint = 0xFF4FC3F7.toInt()
}

/** Dimensions of the radar's controls. */
object Dimens {
    val labelGap = R.dimen.radar_label_gap
}
