package app.payment

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import ru.rustore.sdk.pay.model.InvoiceId
import ru.rustore.sdk.pay.model.ProductType
import ru.rustore.sdk.pay.model.PurchaseId

/*
 * The purchase and session view models that PurchaseViewModelFactory, SessionViewModelFactory and
 * PurchaseResultHandler build and call, with only the members they use.
 */

/** Told a purchase's result: its product type, invoice and purchase (all null when there is no purchase). */
fun interface PurchaseListener {
    fun onPurchaseResult(productType: AnalyticsProductType?, invoiceId: InvoiceId?, purchaseId: PurchaseId?)
}

/** The analytics type of a purchase's product type. */
fun ProductType.map() = PurchaseTypeMapper.map(this)

/** A purchase being paid, and whom its result is told. */
class PurchaseViewModel(val purchaseId: PurchaseId) : ViewModel() {
    class State {
        val purchaseListener = MutableStateFlow(PurchaseListener { _, _, _ -> })
    }

    val state = State()
}

/** A payment session, with its outcome. */
class SessionViewModel(val outcome: PurchaseOutcome) : ViewModel()
