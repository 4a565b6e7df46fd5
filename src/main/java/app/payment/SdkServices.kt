package app.payment

/*
 * Services of the payment SDK's dependency graph that its creators build (AnalyticsTrackerCreator,
 * ApiClientCreator, ...). The tree holds only their construction: no file calls a member of
 * them, so each is a plain class with its no-argument constructor.
 */

class AnalyticsTracker
class ApiClient
class BarkController
class BillingClient
class BonusesDeserializer
class CardValidator
class ClientInfo
class ConfigLoader
class CookieStore
class CouponsJsonParser
class CurrencyFormatter
class DataSource
class DeepLinkHandler
class DiscountInfoDeserializer
class DiscountSelectionParamsFactory
class ImageCache
class LocalDataSource
class LogReporter
class NetworkMonitor
class OrderRepository
/** Parses the payment server's answers: the payment methods and the discount. */
class PaymentParser(
    val paymentMethodsMapperHolder: PaymentMethodsMapperHolder = PaymentMethodsMapperHolder(PaymentMethodDeserializer()),
    val paymentMapper: PaymentMapper = PaymentMapper(),
)
class PaymentResultHandler
class PaymentSheetState
class PaymentStore
class PaymentTokenizer
class Platform
class PriceCalculator
class ReceiptDeserializer
class ReceiptValidator
class RemoteDataSource
class ResourceProvider
/** Builds a payment request in a session: with no session, the mapped error. */
class RequestBuilder internal constructor(private val parameterFactory: RequestFactory?, private val errorMapper: ErrorMapper?) : (Any?) -> reactive.single.Single {
    constructor() : this(null, null)

    override fun invoke(session: Any?) = reactive.single.Single.fromBlock {
        session ?: throw IllegalStateException("No payment session").let { errorMapper?.invoke(it) ?: it }
    }
}
class RetryPolicy
class ScreenRouter
class SegmentMapper
class SettingsStore
class SlideMath
class TaskRunner
class TimeProvider
class TokenStorage
class TransactionStore
class UrlBuilder
class UserStorage

/** Runs the SDK's background work on its task runner. */
class BackgroundTaskRunner(val taskRunner: TaskRunner)
