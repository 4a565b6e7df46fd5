package rs.lib.mp.ui.layout

import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtil

/**
 * Places children in a grid of [columns] columns, row by row from the top left. Every cell is as
 * wide as the widest child and a row as tall as its tallest child; [spacing] separates cells and
 * [padding] surrounds the grid.
 */
class ColumnLayout : Layout() {
    var columns = 1
    var padding = 0f
    var spacing = 0

    override fun layout(children: List<DisplayObject>, input: LayoutInput, result: LayoutResult) {
        var cellWidth = 0f
        for (child in children) cellWidth = maxOf(cellWidth, DisplayUtil.getWidthOf(child))
        val usedColumns = minOf(columns, children.size)
        var y = padding
        var i = 0
        while (i < children.size) {
            val row = children.subList(i, minOf(i + columns, children.size))
            var rowHeight = 0f
            for ((col, child) in row.withIndex()) {
                child.x = padding + col * (cellWidth + spacing)
                child.y = y
                rowHeight = maxOf(rowHeight, DisplayUtil.getHeightOf(child))
            }
            i += columns
            y += rowHeight + if (i < children.size) spacing else 0
        }
        val gridWidth = 2 * padding + usedColumns * cellWidth + maxOf(0, usedColumns - 1) * spacing
        val gridHeight = y + padding
        result.width = if (input.width.isNaN()) gridWidth else maxOf(input.width, gridWidth)
        result.height = if (input.height.isNaN()) gridHeight else maxOf(input.height, gridHeight)
    }
}
