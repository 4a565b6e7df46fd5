package layouts

import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.ui.layout.Layout
import rs.lib.mp.ui.layout.LayoutInput
import rs.lib.mp.ui.layout.LayoutResult
import rs.lib.mp.pixi.DisplayUtil

/**
 * Stacks the children from top to bottom inside a padded box. align places each child across the
 * box's width: 1, 4, 7 left, 2, 5, 8 centre, 3, 6, 9 right (numbered row by row from the top left,
 * the row placing the stack in an explicit height taller than the stack).
 */
class PaddingLayout : Layout() {
    var horizontalPadding = 0f
    var verticalPadding = 0f
    var align = 1

    override fun layout(children: List<DisplayObject>, input: LayoutInput, result: LayoutResult) {
        var stackWidth = 0f
        var stackHeight = 0f
        for ((i, child) in children.withIndex()) {
            stackWidth = maxOf(stackWidth, DisplayUtil.getWidthOf(child))
            stackHeight += DisplayUtil.getHeightOf(child) + if (i > 0) gap else 0f
        }
        val width = maxOf(if (input.width.isNaN()) 0f else input.width, stackWidth + 2 * horizontalPadding)
        val height = maxOf(if (input.height.isNaN()) 0f else input.height, stackHeight + 2 * verticalPadding)
        val inner = width - 2 * horizontalPadding
        val column = (align - 1) % 3
        val row = (align - 1) / 3
        var y = verticalPadding + (height - 2 * verticalPadding - stackHeight) * row / 2
        for (child in children) {
            val w = DisplayUtil.getWidthOf(child)
            child.x = horizontalPadding + (inner - w) * column / 2
            child.y = y
            y += DisplayUtil.getHeightOf(child) + gap
        }
        result.width = width
        result.height = height
    }
}
