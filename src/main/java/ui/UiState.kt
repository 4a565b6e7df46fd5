package ui

/** What the user has done in the UI so far, for the whole process. */
class UiState {
    /** How many times the overflow menu was opened. */
    var menuOpenCount = 0
        private set

    fun onMenuOpened() {
        menuOpenCount++
    }

    companion object {
        private val instance = UiState()

        fun getInstance(): UiState = instance
    }
}
