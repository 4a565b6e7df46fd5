package rs.lib.mp.ui

/**
 * A list menu the window's native UI shows (WindowController.createMenu, an Android ListMenuDialog):
 * it reports the chosen item and its own closing.
 */
abstract class PopupMenu {
    /** Runs with the chosen item. */
    var onItemClick: ((MenuItem) -> Unit)? = null
    /** Runs when the menu closed. */
    var onDismissed: ((PopupMenu) -> Unit)? = null

    fun setOnClose(callback: (PopupMenu) -> Unit) {
        onDismissed = callback
    }

    fun setOnSelect(callback: (MenuItem) -> Unit) {
        onItemClick = callback
    }

    abstract fun show()
}

/** The list menu's base under the name that ListMenuDialog gives it. */
typealias SitTask = PopupMenu
