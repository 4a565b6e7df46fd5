/*
 * Contract for a checkbox widget's controller: click updates, check changes, and a Boolean state
 * flow.
 */
package app.checkbox

import app.selection.StateSource
import kotlinx.coroutines.flow.StateFlow

interface CheckboxController : StateSource {
    fun onCheck()

    fun onCheckChanged(checked: Boolean)

    fun getStateFlow(): StateFlow<Boolean>

    suspend fun awaitState(): Any?

    fun onUpdate()
}
