package app.payment

import reactive.single.Single

import org.json.JSONObject
import ru.rustore.sdk.pay.model.PurchaseId
import ru.rustore.sdk.pay.model.PurchaseType
import ru.rustore.sdk.pay.model.RuStorePaymentException
import ru.rustore.sdk.pay.model.Url

/*
 * The payment SDK's models that its discount, payment and purchase files take in and build
 * (DiscountDeserializer, PurchaseDependencies, SberPayMapper, ...), written from those files with
 * only the members they use.
 */

/** A coupon's id. */
@JvmInline
value class CouponId(val value: String)

/** The users a coupon is for, as the payment server names them. */
@JvmInline
value class CouponSegment(val value: String)

/** What the user does with the invoice's bonuses: earn them (accrual) or pay with them (withdrawal); the server's bonus states. */
enum class BonusesSelectionState { ACCRUAL, WITHDRAWAL }

/** The bonus choice as the discount request sends it. */
typealias BonusState = BonusesSelectionState

/** The purchase a discount request is for (the request needs nothing else of it). */
class DiscountContext

/** A request to the payment server: its path under the base URL and its JSON body. */
sealed interface ApiRequest {
    data class WithBody(val path: String, val body: String) : ApiRequest
}

/** A request to the payment server as the receipt request builds it: path, headers and JSON body. */
sealed interface NetworkRequest {
    data class ApiRequest(val path: String, val headers: Map<String, String>, val body: String) : NetworkRequest
}

/** Sends purchase receipts by e-mail (PurchaseReceiptRequest builds its request). */
class ReceiptService

/** A response of the payment server: its JSON text ("body" holds the answer). */
typealias ErrorEvent = responses.NetworkResponse

/** The discount of an invoice as the payment server answers it: coupons, bonuses and the price summary. */
data class Discount(val coupons: Coupons?, val bonuses: Bonuses?, val discountInfo: DiscountInfo)

/** The coupons offered (available), those applied (selected) and whether they may be changed (state). */
data class Coupons(val available: List<Coupon>, val selected: List<SelectedCoupon>, val state: String)

data class Coupon(
    val id: String,
    val nominal: Long,
    val shortDescription: String,
    val couponInterval: CouponInterval,
    val status: String,
    val resolution: String?,
    val segment: String,
) {
    /** A coupon as the coupons mapper builds it: its dates read, its status and segment mapped. */
    constructor(id: String, amount: Long, start: java.util.Date, end: java.util.Date, status: CouponStatus, code: String, segment: CouponSegment) :
        this(id, amount, code, CouponInterval(formatServerDate(start), formatServerDate(end)), status.status, status.resolution, segment.value)
}

/** When a coupon may be used, as the server writes the dates. */
data class CouponInterval(val startDate: String, val endDate: String)

data class SelectedCoupon(val id: String)

data class Bonuses(
    val availableBonuses: Int,
    val state: String,
    val lockReason: String?,
    val accrualAmount: Int,
    val withdrawAmount: Int,
    val availableForWithdrawal: Int,
)

/** The price summary: the full price, what coupons and bonuses take off, and the amount to pay. */
data class DiscountInfo(
    val couponDiscount: Long,
    val bonusesDiscount: Long,
    val fullPrice: Long,
    val amountToPay: Long,
    val totalDiscount: Long,
    val dailyLimit: Long? = null,
    val monthlyLimit: Long? = null,
    val totalLimit: Long? = null,
    val minAmount: Long? = null,
    val maxAmount: Long? = null,
)

/** Reads the coupons of a discount (DiscountDeserializer reads them itself). */
class CouponsDeserializer

/** The JSON helpers as the discount deserializer calls them. */
object JsonUtils {
    fun optStringOrNull(json: JSONObject, key: String): String? = json.optStringOrNull(key)
}

/** Reads the discount of a payment server response. */
class ResponseHandler(val discountDeserializer: DiscountDeserializer)

/** The payment methods' response parser of the payment methods mapper. */
class PaymentMethodsParserHolder(val responseParser: PaymentParser)

/** The payment ways the server offers and the one already chosen, if any. */
data class PaymentMethodsInfo(
    val availablePaymentMethods: List<app.dto.PaymentMethod>,
    val selectedPaymentMethod: app.dto.PaymentMethod?,
)

/** The payment methods answer: the ways and the invoice's discount. */
data class PaymentExtrasResponseDto(val paymentMethodsInfo: PaymentMethodsInfo, val discount: Discount?)

/** A public key as the payment server sends it. */
data class PublicKeyDto(val id: String, val value: String)

/** A payment as the payment server answers it; the URLs are those of the way paid with. */
data class PaymentDto(
    val purchaseId: String,
    val invoiceId: String,
    val paymentUrl: String?,
    val confirmationUrl: String?,
    val purchaseType: String?,
)

/** A payment started: with a saved card (a confirmation page when the bank asks for one) or through the fast-payment system. */
sealed interface Payment {
    data class SavedCard(
        val confirmationUrl: Url?,
        val purchaseId: PurchaseId,
        val invoiceId: ru.rustore.sdk.pay.model.InvoiceId,
        val purchaseType: PurchaseType,
    ) : Payment

    data class Sbp(
        val confirmationUrl: Url,
        val purchaseId: PurchaseId,
        val invoiceId: ru.rustore.sdk.pay.model.InvoiceId,
        val purchaseType: PurchaseType,
    ) : Payment
}

/** The purchase type the server names ("ONE_STEP", "TWO_STEP"); anything else is undefined. */
class PurchaseTypeMapper {
    fun map(value: String?): PurchaseType = PurchaseType.entries.firstOrNull { it.name == value } ?: PurchaseType.UNDEFINED

    operator fun invoke(value: String?): PurchaseType = map(value)

    companion object
}

/** The SberPay payments: a purchase mismatch is reported to its logger. */
class SberPayRepository(val nonFatalExceptionLogger: ErrorLogger)

/** A product purchase as it is kept while it is paid. */
data class ProductPurchaseData(val purchaseId: PurchaseId, val purchaseType: PurchaseType)

/** Where the product purchase being paid is kept (none at first). */
class ProductPurchaseStorage {
    var productPurchase: ProductPurchaseData? = null
}

class ProductPurchaseRepository(val storage: ProductPurchaseStorage)

/** A purchase's id and type, as its outcome reports them. */
data class PurchaseDetails(val purchaseId: PurchaseId, val purchaseType: PurchaseType)

/** The mapper as its creator calls it: the one instance. */
operator fun ResultMapper.invoke() = ResultMapper

/** The payment sessions: the current payment state, kept in [sessionStore] (also read as [paymentState]). */
class SessionManager {
    val sessionStore = SessionStore()
    val paymentState get() = sessionStore

    /** Runs the call on subscribe, in the current session. */
    fun withSession(call: SessionCall): Single = Single.fromBlock(call)
}

/** Reads the current session of the session manager. */
class SessionCall(private val sessionManager: SessionManager) : () -> Any? {
    override fun invoke() = sessionManager.sessionStore.session.get()
}

/** The payment requests' factory: the session manager they are made in. */
class RequestFactory {
    val sessionManager = SessionManager()
}

/** The request of a web payment: the current session, made outside a session call. */
class WebPaymentRequest(private val sessionHolder: RequestFactory, private val repository: ScreenEvent) : () -> Any? {
    override fun invoke() = sessionHolder.sessionManager.sessionStore.session.get()
}

/** A Single of what a call returns, under the SDK's name. */
fun Single.Companion.fromCallable(source: () -> Any?): Single = fromBlock(source)
/** A payment session: the sheet's state while it runs. */
class PaymentSession {
    val stateHolder = SheetStateHolder()
}

/** Deserializes the discount of a payment server answer (with DiscountDeserializer). */
fun PaymentMapper.toDiscount(json: JSONObject): Discount =
    DiscountDeserializer(CouponsDeserializer(), BonusesDeserializer(), DiscountInfoDeserializer()).deserialize(json)

/** The response's signature (its value), as the signature check reads it. */
val SignatureResponseDto.signature get() = value

/** A payment context whose provider is named by its context (PaymentClientFactory builds it so). */
fun PaymentContext(context: android.content.Context, id: platform.ContextHolder) = PaymentContext(context, provider = id)

/** Logs a non-fatal error, as the SDK's mappers name it. */
fun ErrorLogger.logError(throwable: Throwable) = error(throwable)

/** Logs a non-fatal error unless it is a cancellation (which is no error). */
fun ErrorLogger.reportIfNotCancellation(throwable: Throwable) {
    if (throwable !is kotlinx.coroutines.CancellationException) error(throwable)
}

/** A tag as the payment server sends it. */
class TagDto(val value: String)

/** A tag as the sheet shows it. */
data class Tag(val value: String)

/** A bank app the fast-payment system can hand a payment to: its name, logo, package and link scheme. */
data class BankApp(
    val id: ProductId2,
    val icon: ru.rustore.sdk.pay.model.Url,
    val packageName: ru.rustore.sdk.pay.model.PackageName,
    val scheme: ProductPrice,
) {
    /** The bank app's row reads the logo and the name under these names. */
    val logo get() = icon
    val product get() = id
}

/** A bank app's name. */
data class ProductId2(val name: String)

/** The link scheme a bank app opens. */
data class ProductPrice(val value: String)

/** The product rules of the payment server (the bank app list reads them and uses none). */
class ProductRules

/** The payment server's rules for the products bought through the bank apps. */
class CardRepository(val productRules: ProductRules = ProductRules())
