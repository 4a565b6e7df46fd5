package skin

/** How an outline is drawn: colour (RGB), alpha, line thickness and corner radius, in pixels. */
class LineStyle(val color: Int, val alpha: Float) {
    var thickness = 1f
    var radius = 0f
}
