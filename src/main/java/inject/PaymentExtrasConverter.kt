package inject

import app.analytics.AnalyticsTracker
import app.payment.PurchaseRepository
import app.sync.AsyncSource
import app.sync.AsyncStore
import checkout.PaymentMethodSelector
import navigation.Router
import products.ProductRepository

/** The payment extras converter that AppDependenciesProvider makes; nothing calls a member of it. */
class PaymentExtrasConverter(
    val session: AsyncSource,
    val purchases: PurchaseRepository,
    val products: ProductRepository,
    val user: AsyncStore,
    val analytics: AnalyticsTracker,
    val billing: ru.rustore.sdk.billingclient.k1.a_2,
    val router: Router,
    val paymentMethodSelector: PaymentMethodSelector,
)
