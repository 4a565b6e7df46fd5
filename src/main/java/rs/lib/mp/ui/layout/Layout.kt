package rs.lib.mp.ui.layout

import rs.lib.mp.pixi.DisplayObject

/** Arranges a container's children and reports the size they take. */
abstract class Layout {
    /** Space before the first child. */
    var startPadding = 0f

    /** Space after the last child. */
    var endPadding = 0f

    /** Space between neighbouring children. */
    var gap = 0f

    /**
     * Places the children (in order) within the container's explicit size, if it has one, and
     * writes the size they take, paddings included, into result.
     */
    abstract fun layout(children: List<DisplayObject>, input: LayoutInput, result: LayoutResult)
}

/** The container's explicit size for a layout pass; NaN where it has none. */
class LayoutInput {
    var width = Float.NaN
    var height = Float.NaN
}

/** The size a layout pass gave the container. */
class LayoutResult {
    var width = 0f
    var height = 0f
}
