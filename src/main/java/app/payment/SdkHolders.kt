package app.payment

import org.json.JSONObject
import ru.rustore.sdk.pay.model.InvoiceId
import ru.rustore.sdk.pay.model.OrderId
import ru.rustore.sdk.pay.model.ProductId
import ru.rustore.sdk.pay.model.ProductType
import ru.rustore.sdk.pay.model.PurchaseId
import ru.rustore.sdk.pay.model.PurchaseType
import ru.rustore.sdk.pay.model.Quantity

/*
 * Parts of the payment SDK's dependency graph that its holders, factories and mappers take in
 * (AnalyticsComponents, NetworkDependencies, PublicKeyRepository, ...), with only the members
 * that those files call.
 */

/** The public key that PublicKeyUtils parses is the key model that KeyStorageSaver builds. */
typealias PublicKey = PublicKey2

/** The application of a purchase: its purchase and invoice ids. */
typealias ApplicationInfo = app.purchase.ApplicationInfo

/** The parameters sent with every analytics event; the sheet adds none of its own. */
class GeneralAnalyticsParametersFactory {
    fun create(): Map<String, String> = emptyMap()

    /** The event's base and extra parameters, as the error trackers read them: the same, none. */
    fun baseParams() = create()
    fun extraParams(): Map<String, String> = emptyMap()
}

/** The sheet's analytics event tracker: the parameters sent with every event and where events go. */
class EventTracker(val paramsProvider: GeneralAnalyticsParametersFactory = GeneralAnalyticsParametersFactory(), val sender: AnalyticsSender = AnalyticsSender()) {
    val parametersFactory get() = paramsProvider
    val analyticsSender get() = sender
}

/** Sends the sheet's analytics events to the log. */
class AnalyticsSender {
    fun send(name: String, params: Map<String, String>) {
        logging.Log.info("PaySheet: $name $params")
    }
}

class AuthorizedSessionProvider
class AuthorizedSessionDeserializer
class CachedDataSource
/** The public keys kept on the device, by id. */
class CachedPublicKeyDataSource {
    val keys = java.util.concurrent.ConcurrentHashMap<String, PublicKey2>()

    fun saveKey(key: PublicKey2) {
        keys[key.id] = key
    }
}
/** The invoice's coupons and bonuses as last mapped (none until a discount is loaded). */
class CouponCachedDataSource {
    @Volatile var discount: CouponsResult? = null
    val paySheetEventProvider get() = this

    fun paySheetEvent() = discount

    /** Sends a discount choice to the server, reloads the discount into this cache and answers the server's answer (the invoice's holder sets it). */
    @Volatile var selector: ((DiscountSelectionParams) -> org.json.JSONObject)? = null

    /** Reads a discount out of the server's answer. */
    val responseParser = ResponseHandler(DiscountDeserializer(CouponsDeserializer(), BonusesDeserializer(), DiscountInfoDeserializer()))
}
class DataRepository
class Deserializer
class HashMapper
class HashProvider
class HttpClient
class HttpClient2
class InstallIdentifierClient
class JsonDeserializer
class NetworkDataSource
class NetworkPublicKeyDataSource
class PaymentDataSource

/** The payment data source as DataSourceHolder4Creator names it. */
typealias CacheDataSource = PaymentDataSource
/** Maps the payment server's answers to the sheet's models. */
class PaymentMapper {
    /** A tag of the server's answer is the tag the sheet shows, under the same value. */
    fun map(dto: TagDto) = Tag(dto.value)

}
/** A payment method of the server's answer ({"type": ...}) as the sheet lists it: its way, type and label. */
class PaymentMethodDeserializer {
    fun deserialize(json: JSONObject): app.dto.PaymentMethod {
        val type = json.getString("type")
        val wayType = app.invoice.InvoiceHolder.WAY_TYPES[type] ?: p9.PaymentWayItem.Type.UNKNOWN
        return app.dto.PaymentMethod(wayType, type, app.invoice.InvoiceHolder.LABELS[wayType] ?: type)
    }
}
class ProductPurchaseDtoDeserializer
/** A product purchase's status as the server names it. */
class ProductPurchaseStatusMapper {
    fun map(status: String) = ru.rustore.sdk.pay.model.ProductPurchaseStatus.valueOf(status)
}

/** An application purchase's status as the server names it. */
class ApplicationPurchaseStatusMapper {
    fun map(status: String) = ru.rustore.sdk.pay.model.ApplicationPurchaseStatus.valueOf(status)
}

/** A subscription purchase's status as the server names it. */
class SubscriptionPurchaseStatusMapper {
    fun map(status: String) = ru.rustore.sdk.pay.model.SubscriptionPurchaseStatus.valueOf(status)
}

/** A purchase's status as the server answers it, with the type of product bought. */
data class PurchaseStatusDto(val productType: String, val status: String)

/** The status mappers of each product type, and where an unknown type is reported. */
class PurchaseStatusMappers(
    val productPurchaseStatusMapper: ProductPurchaseStatusMapper,
    val applicationPurchaseStatusMapper: ApplicationPurchaseStatusMapper,
    val subscriptionPurchaseStatusMapper: SubscriptionPurchaseStatusMapper,
    val nonFatalExceptionLogger: ErrorLogger,
)
class PublicKeyMapper
class PurchaseIdDtoDeserializer
class PurchaseRepository
class PurchaseStatusMapper
class PurchaseTypeEntityMapper
/** The payment repository of the SDK's graph: the state of its purchase. */
class Repository {
    val purchaseState = PurchaseState()
}
class SignatureDeserializer
class SignatureFactory

/** The app's launch parameters; "scheme" is the deep link scheme the payment returns to. */
class SchemeDataSource(val params: Map<String, String>?)

/** An invoice of a purchase, as the purchase results report it. */
data class InvoiceInfo(
    val purchaseId: PurchaseId,
    val invoiceId: InvoiceId,
    val orderId: OrderId?,
    val product: Product,
    val productId: ProductId,
    val purchaseType: PurchaseType,
    val productType: ProductType,
    val sandbox: Boolean,
) {
    data class Product(val quantity: Quantity)
}

/** The subscription terms of a product in the payment server's product list. */
class SubscriptionInfoDto

/** Where the sheet's error handlers hand a failure on. */
typealias ThrowableCallback = (Throwable) -> Unit

/** An event of a sheet screen, as its error handlers and repositories pass it on. */
class ScreenEvent

/** Builds the exception that stands for a screen event the sheet cannot go on from. */
class ErrorFactory {
    fun create(event: ScreenEvent): Throwable =
        ru.rustore.sdk.pay.model.RuStorePaymentException.RuStorePaymentCommonException("Unexpected screen event: $event")
}

/** The sheet's error handling: the factory of its exceptions. */
class ErrorModule(val errorFactory: ErrorFactory)

/** The payment sessions kept by the session manager: the current one in [session]. */
class SessionStore {
    val session = java.util.concurrent.atomic.AtomicReference<Any?>()
    val reference get() = session
}

/** The server's payment methods are the methods the sheet lists. */
class PaymentMethodMapper {
    companion object {
        fun map(method: app.dto.PaymentMethod) = method
    }
}

/** A repository over the default payment data source and mapper, as PaymentRepositoryCreator builds it. */
fun PaymentRepository(): PaymentRepository = PaymentRepository(PaymentDataSource(), PaymentMapper())

/** The payment calls' helpers: how their errors are reported. */
class PaymentInteractor(val paymentMapper: PaymentWayMapper, val errorMapper: PaymentErrorMapper = PaymentErrorMapper())

/** Maps the payment server's answer for one payment way: PurchaseDependencies' saved-card or fast-payment mapping. */
fun interface PaymentWayMapper {
    fun map(dto: PaymentDto): Payment
}

/** A failed payment call as the SDK reports it: a failed connection is a network error, others stay as they are. */
class PaymentErrorMapper {
    fun map(error: Throwable): Throwable =
        if (error is java.io.IOException) ru.rustore.sdk.pay.model.RuStorePaymentException.RuStorePaymentNetworkException(null, error.message) else error
}
