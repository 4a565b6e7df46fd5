package layoututils

import android.view.View

/** Horizontal positions that follow the layout direction: in right-to-left layouts they run leftwards. */
object LayoutUtils {
    fun isRtl(view: View): Boolean = view.layoutDirection == View.LAYOUT_DIRECTION_RTL

    /** The sum of the offsets, each taken leftwards in right-to-left layouts. */
    fun directionalSum(rtl: Boolean, vararg offsets: Int): Int = offsets.sum().let { if (rtl) -it else it }

    /** The far edge of something [width] wide that starts at [start]. */
    fun directionalEnd(rtl: Boolean, start: Float, width: Int): Float = if (rtl) start - width else start + width
}
