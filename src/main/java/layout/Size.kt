package layout

/** A size in pixels, as the window's native UI takes it; [Mode] is how an image is placed in it. */
class Size(val width: Int, val height: Int) {
    enum class Mode
}
