package payment.finish

/** How the sheet follows a payment: a purchase waits for the store's signal, an invoice is polled at once. */
enum class FinishMode { PURCHASE, INVOICE }

/** The flow type, as the deep-link result screen names it. */
typealias PaymentFlowType = FinishMode
