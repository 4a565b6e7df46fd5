package app.checkbox

import app.selection.StateSource
import g4.y_2

/**
 * Callbacks for a checkbox row; the flow from getStateFlow drives whether the checkbox is enabled.
 */
interface CheckboxController : StateSource {
    fun onCheck()

    fun onCheckChanged(checked: Boolean)

    fun getStateFlow(): y_2<Boolean>

    suspend fun awaitState(): Any?

    fun onUpdate()
}
