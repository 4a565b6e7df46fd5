/*
 * Fades over 300 ms, then hides the view and restores alpha to 1 so a later show is opaque.
 */
package anim

import android.view.View

/** Fades a badge out. */
object BadgeAnimator {
    fun hide(view: View) {
        view.animate().alpha(0f).setDuration(300).withEndAction {
            view.visibility = View.INVISIBLE
            view.alpha = 1f
        }.start()
    }
}
