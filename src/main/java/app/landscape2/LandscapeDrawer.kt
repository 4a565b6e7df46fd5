package app.landscape2

/** The panel that slides over the landscape view; closed until opened. */
class LandscapeDrawer {
    private var open = false

    fun isOpen(): Boolean = open

    fun close() {
        open = false
    }
}
