package app.savecard

import kotlinx.coroutines.flow.MutableStateFlow
import app.legal.ScreenVisibility

/** Holds whether the save-card (loyalty) screen shows; the sheet's view follows [visibility]. */
class WelritecSaveCardScreenStateManager {
    val visibility = MutableStateFlow(ScreenVisibility.NOT_SHOW_SCREEN)

    fun update(value: ScreenVisibility) {
        visibility.value = value
    }
}
