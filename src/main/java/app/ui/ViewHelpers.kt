package app.ui

import android.view.View
import androidx.core.view.doOnDetach as coreDoOnDetach

/** The pulse of a chosen row's check box ([playPulseAnimation]), as the widget rows call it. */
object ViewAnimations {
    fun playPulseAnimation(view: View) = view.playPulseAnimation()
}

/** Click handling of the widget rows. */
object ViewClicks {
    fun bindClick(view: View, action: () -> Unit) = view.setOnClickListener { action() }
}

/** Runs [action] once the view is detached from its window. */
fun View.doOnDetach(action: () -> Unit) = coreDoOnDetach { action() }
