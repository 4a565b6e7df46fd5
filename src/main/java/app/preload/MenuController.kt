package app.preload

import rs.core.event.Signal

/**
 * The window's main menu. open() asks the host to show it with at most the given number of items
 * visible ([onOpen] carries that number); the menu counts as open until close().
 */
class MenuController {
    val onOpen = Signal<Int>()

    private var open = false

    fun isOpen(): Boolean = open

    fun open(maxVisibleItems: Int) {
        open = true
        onOpen.dispatch(maxVisibleItems)
    }

    fun close() {
        open = false
    }
}
