package app.landscape.ui

/** Landscape preview state of a screen: while visible, the select panel offers Select and Cancel. */
class LandscapePreview {
    var visible = false

    /** Ends the preview: the landscape shown is the chosen one again. */
    fun refresh() {
        visible = false
    }
}
