package rs.lib.mp.ui.layout

import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtil

/**
 * Places children left to right in one row, [spacing] apart, with [padding] around the row; the
 * row is as tall as its tallest child.
 */
class RowLayout : Layout() {
    var padding = 0f
    var spacing = 0

    override fun layout(children: List<DisplayObject>, input: LayoutInput, result: LayoutResult) {
        var x = padding
        var rowHeight = 0f
        for ((i, child) in children.withIndex()) {
            if (i > 0) x += spacing
            child.x = x
            child.y = padding
            x += DisplayUtil.getWidthOf(child)
            rowHeight = maxOf(rowHeight, DisplayUtil.getHeightOf(child))
        }
        val rowWidth = x + padding
        val height = rowHeight + 2 * padding
        result.width = if (input.width.isNaN()) rowWidth else maxOf(input.width, rowWidth)
        result.height = if (input.height.isNaN()) height else maxOf(input.height, height)
    }
}
