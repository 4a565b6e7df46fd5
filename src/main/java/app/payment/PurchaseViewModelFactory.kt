/*
 * Supplies the ViewModel provider with a PurchaseViewModel bound to one purchase id.
 */
package app.payment

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import ru.rustore.sdk.pay.model.PurchaseId

class PurchaseViewModelFactory(
    val purchaseId: PurchaseId,
) : ViewModelProvider.Factory {
    /**
     * modelClass is ignored; every request yields a PurchaseViewModel, cast unchecked to T.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return PurchaseViewModel(purchaseId) as T
    }
}
