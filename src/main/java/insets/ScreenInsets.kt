package insets

import android.app.Activity
import android.graphics.Rect
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

/** The insets of an activity's window: the system bars, and with [extended] the display cutout too. */
object ScreenInsets {
    fun fromActivity(activity: Activity, extended: Boolean): Rect {
        val insets = ViewCompat.getRootWindowInsets(activity.window.decorView) ?: return Rect()
        var type = WindowInsetsCompat.Type.systemBars()
        if (extended) type = type or WindowInsetsCompat.Type.displayCutout()
        val i = insets.getInsets(type)
        return Rect(i.left, i.top, i.right, i.bottom)
    }

    /** The top inset of a view with no window of its own (a wallpaper): the status bar's height, in pixels. */
    fun getTop(): Int {
        val resources = android.content.res.Resources.getSystem()
        val id = resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (id == 0) 0 else resources.getDimensionPixelSize(id)
    }
}
