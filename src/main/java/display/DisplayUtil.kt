package display

import android.content.res.Resources
import kotlin.math.roundToInt

/**
 * Android display helpers for ad sizes.
 */
object DisplayUtil {
    /**
     * Density-independent pixels to pixels at the screen's density, e.g. 320 dp at density 2 gives
     * 640 px.
     */
    @JvmStatic
    fun dpToPx(dp: Int): Int {
        return (dp * Resources.getSystem().displayMetrics.density).roundToInt()
    }

    /** [dp] in pixels of [context]'s screen. */
    fun dpToPx(context: android.content.Context, dp: Int): Int = (dp * context.resources.displayMetrics.density + 0.5f).toInt()
}
