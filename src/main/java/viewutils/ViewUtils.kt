package viewutils

import android.content.res.ColorStateList
import android.view.View
import android.widget.ProgressBar

object ViewStyle {
    fun setTint(view: ProgressBar, color: Int) {
        view.indeterminateTintList = ColorStateList.valueOf(color)
        view.progressTintList = ColorStateList.valueOf(color)
    }
}

object ViewUtils {
    /** Shown or hidden, keeping its space (INVISIBLE). */
    fun setShown(view: View, shown: Boolean) {
        view.visibility = if (shown) View.VISIBLE else View.INVISIBLE
    }

    /** Shown or gone. */
    fun setVisible(view: View, visible: Boolean) {
        view.visibility = if (visible) View.VISIBLE else View.GONE
    }

    @JvmStatic
    fun isVisible(view: View): Boolean = view.visibility == View.VISIBLE

    fun layoutInflaterOf(view: View): android.view.LayoutInflater = android.view.LayoutInflater.from(view.context)

    /** Runs [block] once, after the next layout of [view]. */
    fun onNextLayout(view: View, block: () -> Unit) {
        view.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(v: View, l: Int, t: Int, r: Int, b: Int, ol: Int, ot: Int, or: Int, ob: Int) {
                v.removeOnLayoutChangeListener(this)
                block()
            }
        })
        view.requestLayout()
    }

    /** The view's place in the drawing order: its elevation plus translation. */
    @JvmStatic
    fun getZOrder(view: View): Float = view.z
}
