/*
 * Holds the payment method most recently chosen at checkout. The value is null until the first
 * selectMethod call, and each later call replaces it. The atomic reference makes a selection set
 * on one thread visible to readers on others.
 */
package payment.method

import checkout.PaymentMethodSelector
import invoice.InvoiceRequest
import logging.LoggerFactory
import java.util.concurrent.atomic.AtomicReference

class PaymentMethodSelectorImpl(loggerFactory: LoggerFactory) : PaymentMethodSelector {
    private val logger = loggerFactory.get("PaymentMethodSelectorImpl")
    private val selectedMethod = AtomicReference<InvoiceRequest?>(null)
    
    override fun getSelectedMethod(): InvoiceRequest? {
        return selectedMethod.get()
    }
    
    override fun selectMethod(method: InvoiceRequest) {
        // Every selection is logged before it is stored, including a repeat of the current one.
        logger.log { "selectPaymentMethod($method)" }
        selectedMethod.set(method)
    }
}
