package layouts

import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.ui.layout.Layout
import rs.lib.mp.ui.layout.LayoutInput
import rs.lib.mp.ui.layout.LayoutResult
import kotlin.math.roundToInt

/** The row layout ([rs.lib.mp.ui.layout.RowLayout]) with its spacing given in scaled pixels. */
class RowLayout : Layout() {
    private val row = rs.lib.mp.ui.layout.RowLayout()
    var spacing = 0f

    override fun layout(children: List<DisplayObject>, input: LayoutInput, result: LayoutResult) {
        row.spacing = spacing.roundToInt()
        row.layout(children, input, result)
    }
}
