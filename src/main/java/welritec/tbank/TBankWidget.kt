/*
 * Controller contract for the T-Bank widget; the view observes its boolean state flow and calls
 * onDetach when the view is removed from the window.
 */
package welritec.tbank

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import widgets.WidgetController

interface TBankWidget : WidgetController {

    val model: Flow<*>

    val state: StateFlow<Boolean>

    fun attach()

    fun onDetach()

    fun setChecked(checked: Boolean)

    suspend fun collectState()
}
