package widgets

/** A payment way's row, as the T-Bank widget names it. */
typealias SelectableWidgetView = app.selection.Selectable

/** The controller of a payment way's widget row. */
typealias WidgetController = app.selection.StateSource
