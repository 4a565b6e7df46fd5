package app.fragments

import api.PaylibApi
import domain.PaylibDomainTools
import logging.PaylibLoggingTools
import payment.PaylibPaymentTools
import platform.PaylibPlatformTools

/** What the payment library's component offers its screens. */
interface WelritecFacade

/** The payment library's component, built from its API and tool sets (WelritecComponentHolder builds it once). */
class WelritecComponent(
    val api: PaylibApi,
    val paymentTools: PaylibPaymentTools,
    val domainTools: PaylibDomainTools,
    val loggingTools: PaylibLoggingTools,
    val platformTools: PaylibPlatformTools,
) : WelritecFacade {
    /** The payment method selector of the domain tools. */
    fun paymentMethodSelector(): checkout.PaymentMethodSelector = domainTools.getMetricsStore()

    /** Providers of the component's session, purchases, products and user (AppDependenciesProvider; nothing in the tree implements them). */
    interface SessionProvider : providers.Provider

    interface PurchaseProvider : providers.Provider

    interface ProductProvider : providers.Provider

    interface UserProvider : providers.Provider

    /** Gives the component's payment method selector. */
    class PaymentProvider(@JvmField val component: WelritecComponent)
}
