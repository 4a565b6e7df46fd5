/*
 * Back-press callback, enabled from creation, that forwards each back press to the given handler.
 */
package app.ui

import androidx.activity.OnBackPressedCallback

class BackPressCallback(
    private val handler: () -> Unit
) : OnBackPressedCallback(true) {

    override fun handleOnBackPressed() {
        handler.invoke()
    }
}
