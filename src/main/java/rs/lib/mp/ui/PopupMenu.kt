package rs.lib.mp.ui

/**
 * A list menu the window's native UI shows (WindowController.createMenu): it reports the chosen
 * item and its own closing.
 */
abstract class PopupMenu(val items: List<MenuItem>) {
    private var onClose: ((PopupMenu) -> Unit)? = null
    private var onSelect: ((MenuItem) -> Unit)? = null

    fun setOnClose(callback: (PopupMenu) -> Unit) {
        onClose = callback
    }

    fun setOnSelect(callback: (MenuItem) -> Unit) {
        onSelect = callback
    }

    abstract fun show()

    /** The platform calls this when an item is chosen. */
    protected fun select(item: MenuItem) {
        onSelect?.invoke(item)
    }

    /** The platform calls this when the menu closed. */
    protected fun close() {
        onClose?.invoke(this)
    }
}
