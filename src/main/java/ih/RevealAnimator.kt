package ih

import android.view.View

/** Reveals a view: it fades in from transparent. */
class RevealAnimator(private val view: View) {
    fun start() {
        view.alpha = 0f
        view.visibility = View.VISIBLE
        view.animate().alpha(1f).setDuration(DURATION_MS).start()
    }

    companion object {
        private const val DURATION_MS = 300L
    }
}
