package app.payment

import ru.rustore.sdk.pay.model.AppUserEmail
import ru.rustore.sdk.pay.model.PurchaseId

/** The sheet as its receipt step sees it: its state, analytics tracker, purchase and where its actions go. */
class PaySheetContext(
    val store: Store,
    val tracker: EventTracker,
    val purchaseId: PurchaseId,
    val actions: ReceiptActionDispatcher,
) {
    /** The sheet's state: the purchase's invoice, once loaded. */
    class Store(val state: State) {
        class State(val paymentState: PaymentState)
        class PaymentState(val purchaseInfo: InvoiceInfo?)
    }
}

/** Takes the receipt step's actions. */
fun interface ReceiptActionDispatcher {
    fun dispatch(action: ReceiptActions)
}

/** The receipt step's actions: showing that the receipt could not be sent to this email. */
sealed interface ReceiptActions {
    data class ShowError(val email: AppUserEmail) : ReceiptActions
}
