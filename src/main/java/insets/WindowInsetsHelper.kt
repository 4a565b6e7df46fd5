package insets

import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

/** Edge-to-edge screens: keeps a view's content clear of the system bars and the display cutout. */
object WindowInsetsHelper {
    /**
     * Pads the view by the system bars' and cutout's insets, on top of the padding it had, each
     * time the insets change.
     */
    @JvmStatic
    fun applyInsets(view: View) {
        val left = view.paddingLeft
        val top = view.paddingTop
        val right = view.paddingRight
        val bottom = view.paddingBottom
        ViewCompat.setOnApplyWindowInsetsListener(view) { v, windowInsets ->
            val bars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout())
            v.setPadding(left + bars.left, top + bars.top, right + bars.right, bottom + bars.bottom)
            windowInsets
        }
        ViewCompat.requestApplyInsets(view)
    }

    /** applyInsets, under the name settings screens use. */
    @JvmStatic
    fun apply(view: View) = applyInsets(view)
}

/** A screen drawn edge to edge: its content view keeps clear of the system bars by their insets. */
object EdgeToEdge {
    @JvmStatic
    fun enable(view: View) = WindowInsetsHelper.applyInsets(view)
}
