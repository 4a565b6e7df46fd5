package rs.lib.mp.ui.layout

import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtil

/**
 * Places children in a column from top to bottom. horizontalAlign places each child in the
 * column's width: 1 left, 2 centre, 3 right. verticalAlign places the column in an explicit height
 * taller than the column: 1 top, 2 middle, 3 bottom.
 */
class VerticalLayout : Layout() {
    var horizontalAlign = 1
    var verticalAlign = 1

    override fun layout(children: List<DisplayObject>, input: LayoutInput, result: LayoutResult) {
        var columnHeight = startPadding + endPadding
        var columnWidth = 0f
        for ((i, child) in children.withIndex()) {
            columnHeight += DisplayUtil.getHeightOf(child) + if (i > 0) gap else 0f
            columnWidth = maxOf(columnWidth, DisplayUtil.getWidthOf(child))
        }
        val width = if (input.width.isNaN()) columnWidth else maxOf(input.width, columnWidth)
        val height = if (input.height.isNaN()) columnHeight else maxOf(input.height, columnHeight)
        var y = startPadding + when (verticalAlign) {
            2 -> (height - columnHeight) / 2
            3 -> height - columnHeight
            else -> 0f
        }
        for (child in children) {
            val w = DisplayUtil.getWidthOf(child)
            child.y = y
            child.x = when (horizontalAlign) {
                2 -> (width - w) / 2
                3 -> width - w
                else -> 0f
            }
            y += DisplayUtil.getHeightOf(child) + gap
        }
        result.width = width
        result.height = height
    }
}
