package ui

import android.content.Context

/** Sizes in the context's pixels. */
object Dimensions {
    fun dpToPx(context: Context, dp: Int): Int = Math.round(dp * context.resources.displayMetrics.density)
}
