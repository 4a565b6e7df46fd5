package app.payment

import android.content.Context
import ru.rustore.sdk.billingclient.model.common.ConsoleApplicationId
import ru.rustore.sdk.pay.model.PurchaseId
import ru.rustore.sdk.pay.model.RuStorePaymentException

/**
 * The payment SDK's service registry, as PaymentServiceContainer and BindingPurchaseViewModel read
 * it: each service built once, on first access. Nothing in the tree creates a container, and the
 * SDK's card-binding payment is a billing service: its chain here answers unpaid.
 */
open class ServiceRegistry(
    val context: Context,
    val id: ConsoleApplicationId,
    val payConfig: Map<String, String>,
) {
    val playClient: Lazy<BillingClient> = lazy { BillingClient() }
    val authorizedSessionFactory: Lazy<AuthorizedSessionProvider> = lazy { AuthorizedSessionProvider() }
    val networkDependencies: Lazy<NetworkDependencies> = lazy { NetworkDependencies(HttpClient(), JsonDeserializer()) }
    val sessionManager: Lazy<SessionManager> = lazy { SessionManager() }
    val sessionStore: Lazy<SessionStore> = lazy { sessionManager.value.sessionStore }
    val clientSettings: Lazy<SettingsStore> = lazy { SettingsStore() }
    val appInfo: Lazy<ClientInfo> = lazy(ClientInfoFactory)
    val certificateResources: Lazy<ResourceProvider> = lazy { ResourceProvider() }
    val stringResources: Lazy<ResourceProvider> = lazy { ResourceProvider() }
    val imageResources: Lazy<ResourceProvider> = lazy { ResourceProvider() }
    val colorResources: Lazy<ResourceProvider> = lazy { ResourceProvider() }
    val themeResources: Lazy<ResourceProvider> = lazy { ResourceProvider() }

    internal val paymentRepositoryHolder: Lazy<PaymentRepositoryHolder> = lazy { PaymentRepositoryHolder(Repository()) }
    val dataSourceHolder: Lazy<Any> = lazy(DataSourceHolder4Creator)
    val purchaseStateHolder: Lazy<PurchaseStateHolder> = lazy { PurchaseStateHolder() }
    val purchaseViewModelHolder: Lazy<PurchaseViewModelHolder> = lazy {
        PurchaseViewModelHolder { _, _ -> reactive.AsyncCall.error(RuStorePaymentException.ProductPurchaseCancelled()) }
    }
    val navigator: Lazy<ScreenRouter> = lazy { ScreenRouter() }
    val serviceLocatorRef: Lazy<ServiceRegistry> = lazy { this }
    val purchaseRepository: Lazy<PurchaseRepository> = lazy { PurchaseRepository() }
    val resultChannel: Lazy<PaymentResultChannel> = lazy { PaymentResultChannel() }
    val logger: Lazy<ErrorLogger> = lazy { ErrorLogger() }
    val activeSessionResolver: Lazy<ActiveSessionResolver> = lazy { ActiveSessionResolver(sessionManager.value) }
}

/** The play client and the session controller an order runs through. */
class PlayTask(val playClient: BillingClient, val purchaseFlow: SessionController)

/** The payment sessions' parts, as the container builds them. */
class SessionController(
    val authorizedSessionFactory: AuthorizedSessionProvider,
    val networkDependencies: NetworkDependencies,
    val paymentClient: PaymentContext,
    val sessionStore: SessionStore,
    val clientSettings: SettingsStore,
    val appInfo: ClientInfo,
)

/** The subscriptions' service, over the certificate resources. */
class Subscriptions private constructor(val certificateResources: ResourceProvider) {
    companion object {
        fun create(certificateResources: ResourceProvider) = Subscriptions(certificateResources)
    }
}

/** The purchase being paid as the view models see it: the invoice of the active purchase, once known. */
class PurchaseStateHolder {
    val repository = this
    val invoice = kotlinx.coroutines.flow.MutableStateFlow<InvoiceInfo?>(null)
}

/** The binding payment's state, its events and the chain that pays a purchase with a bound card. */
class PurchaseViewModelHolder(val bindingChain: (String, PurchaseId) -> reactive.AsyncCall<Any?>) {
    val sessionState = SessionState()
    val eventSender = PaymentEventSender()

    class SessionState {
        @Volatile var state: BindingState = BindingState.Idle
    }
}

/** Sends the payment's events to the log. */
class PaymentEventSender {
    fun send(event: PaymentEvent) = logging.Log.info("Payment: $event")
}

/** Publishes the payment results to whoever waits for them: the last one is kept. */
class PaymentResultChannel {
    val channel = this
    @Volatile var last: PaymentResult? = null
    val listeners = java.util.concurrent.CopyOnWriteArrayList<(PaymentResult) -> Unit>()

    fun publish(result: PaymentResult, replay: Boolean) {
        last = result
        listeners.forEach { it(result) }
    }
}

/** Logs an error, as the view models name it. */
fun ErrorLogger.e(throwable: Throwable) = error(throwable)
