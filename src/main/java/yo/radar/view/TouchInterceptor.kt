/*
 * On Android 10 (API 29) and newer, this FrameLayout marks a 20 dp strip along each side of its
 * upper half as excluded from system gestures, so touches there reach its children.
 */
package yo.radar.view

import android.content.Context
import android.graphics.Rect
import android.os.Build
import android.util.AttributeSet
import android.widget.FrameLayout
import display.DisplayUtil

class TouchInterceptor(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    private val exclusionRects: MutableList<Rect> = mutableListOf()

    // Excludes strips along the left and right edges of the upper half from system gestures
    private fun updateExclusionRects() {
        // setSystemGestureExclusionRects exists only from API 29.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return
        }

        exclusionRects.clear()

        val edgeWidth: Int = DisplayUtil.dpToPx(20)
        // For width 1080, height 1200 and edgeWidth 60, the strips are x 0 to 60 and 1020 to 1080,
        // both covering y 0 to 600.
        val leftRect: Rect = Rect(0, 0, edgeWidth, height / 2)
        val rightRect: Rect = Rect(width - edgeWidth, 0, width, height / 2)

        exclusionRects.add(leftRect)
        exclusionRects.add(rightRect)

        setSystemGestureExclusionRects(exclusionRects)
    }

    override fun onLayout(
        changed: Boolean,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int
    ) {
        super.onLayout(changed, left, top, right, bottom)

        // Recomputed after every layout, because the strips depend on the current width and
        // height.
        updateExclusionRects()
    }
}
