package rs.lib.mp.ui.layout

import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtil

/**
 * Places children in a row from left to right. verticalAlign places each child in the row's
 * height: 1 top, 2 middle, 3 bottom. horizontalAlign places the row in an explicit width wider than
 * the row: 1 left, 2 centre, 3 right.
 */
class HorizontalLayout : Layout() {
    var verticalAlign = 1
    var horizontalAlign = 1

    @JvmName("setVerticalAlignFn")
    fun setVerticalAlign(value: Int) {
        verticalAlign = value
    }

    override fun layout(children: List<DisplayObject>, input: LayoutInput, result: LayoutResult) {
        var rowWidth = startPadding + endPadding
        var rowHeight = 0f
        for ((i, child) in children.withIndex()) {
            rowWidth += DisplayUtil.getWidthOf(child) + if (i > 0) gap else 0f
            rowHeight = maxOf(rowHeight, DisplayUtil.getHeightOf(child))
        }
        val width = if (input.width.isNaN()) rowWidth else maxOf(input.width, rowWidth)
        val height = if (input.height.isNaN()) rowHeight else maxOf(input.height, rowHeight)
        var x = startPadding + when (horizontalAlign) {
            2 -> (width - rowWidth) / 2
            3 -> width - rowWidth
            else -> 0f
        }
        for (child in children) {
            val h = DisplayUtil.getHeightOf(child)
            child.x = x
            child.y = when (verticalAlign) {
                2 -> (height - h) / 2
                3 -> height - h
                else -> 0f
            }
            x += DisplayUtil.getWidthOf(child) + gap
        }
        result.width = width
        result.height = height
    }
}
