package checkout

import invoice.InvoiceRequest

/** Keeps the payment method the user picked on the sheet. */
interface PaymentMethodSelector {
    fun getSelectedMethod(): InvoiceRequest?
    fun selectMethod(method: InvoiceRequest)
}
