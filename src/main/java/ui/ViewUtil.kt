package ui

import android.content.res.ColorStateList
import android.view.View
import android.widget.ProgressBar
import androidx.core.content.ContextCompat
import androidx.core.view.doOnLayout

object ViewUtil {
    fun setVisible(view: View, visible: Boolean) {
        view.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /** Runs [action] once the view has been laid out (at once when it is). */
    fun doOnLayout(view: View, action: () -> Unit) = view.doOnLayout { action() }
}

object ProgressBarUtil {
    fun setColor(bar: ProgressBar, colorId: Int) {
        val tint = ColorStateList.valueOf(ContextCompat.getColor(bar.context, colorId))
        bar.indeterminateTintList = tint
        bar.progressTintList = tint
    }
}
