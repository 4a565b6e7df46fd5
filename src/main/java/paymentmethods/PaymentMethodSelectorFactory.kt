package paymentmethods

import logging.LoggerFactory
import payment.method.PaymentMethodSelectorImpl
import providers.Provider

/** Makes the sheet's payment method selector with the logger factory given (AppComponent scopes it). */
class PaymentMethodSelectorFactory(private val loggerFactory: Provider) : Provider {
    override fun get(): Any = PaymentMethodSelectorImpl(loggerFactory.get() as LoggerFactory)
}
