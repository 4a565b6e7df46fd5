/*
 * Always builds a SessionViewModel from the stored dependencies, casting it to the requested type
 * without checking modelClass.
 */
package app.payment

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

internal class SessionViewModelFactory(
    private val dependencies: PurchaseOutcome,
) : ViewModelProvider.Factory {

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        @Suppress("UNCHECKED_CAST")
        return SessionViewModel(dependencies) as T
    }
}
