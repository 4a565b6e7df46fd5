package id

/** The landscape's navigation button: only its enabled state is kept here. */
class NavButton {
    var isEnabled = false
        private set

    fun setEnabled(value: Boolean) {
        isEnabled = value
    }
}
