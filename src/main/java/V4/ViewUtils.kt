package V4

import android.view.View

/** Small helpers for Android views. */
object ViewUtils {
    /** Shows the view, or hides it without keeping its space (GONE). */
    @JvmStatic
    fun setVisible(view: View, visible: Boolean) {
        view.visibility = if (visible) View.VISIBLE else View.GONE
    }

    @JvmStatic
    fun getLayoutInflater(view: View): android.view.LayoutInflater = android.view.LayoutInflater.from(view.context)
}
