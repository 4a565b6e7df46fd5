package layout

/** A row layout, as the weather info widgets name it. */
typealias HorizontalLayout = rs.lib.mp.ui.layout.HorizontalLayout
