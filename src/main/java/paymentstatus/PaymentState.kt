package paymentstatus

import app.ui.PaymentError
import invoice.Invoice

/**
 * Where a payment stands on the sheet: not started, under way, paid or failed.
 */
sealed interface PaymentState {
    data class Idle(val unit: Unit) : PaymentState
    object Processing : PaymentState
    data class Completed(val invoice: Invoice) : PaymentState
    data class Failed(val error: PaymentError) : PaymentState
}
