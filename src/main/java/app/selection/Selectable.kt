package app.selection

/** A payment way's row that shows whether it is the chosen one. */
interface Selectable {
    fun setSelection(selected: Boolean)
}

/** What a widget row's state comes from (its controller). */
interface StateSource
