package app.payment

import app.scheduling.Disposable
import dispatcher.DispatcherProvider
import org.json.JSONObject
import reactive.AsyncCall
import ru.rustore.sdk.pay.model.InvoiceId
import ru.rustore.sdk.pay.model.PurchaseId
import ru.rustore.sdk.pay.model.RuStorePaymentException

/*
 * The bonus choice (DiscountSelector) and the purchase details it loads (PurchaseDetailsLoader),
 * written from their callers: the choice is checked, sent through the invoice's holder, and the
 * server's answer parsed, mapped and cached as the discount the sheet shows.
 */

/** Calls of the discount choice, as its loader names them. */
typealias Observable<T> = AsyncCall<T>

/** Where the loader's requests run. */
object Schedulers {
    fun io() = DispatcherProvider.io()
}

/** The loader's context: the discount repository's holder, whose repository caches the discount. */
typealias PurchaseContext = DiscountRepositoryHolder

typealias DiscountRequest = DiscountSelectionParams

/** The coupons' state a choice starts from. */
typealias CouponState = CouponSelectionState

/** The purchase the sheet pays. */
typealias ProductInfo = PurchaseInfo

val DiscountRepositoryHolder.purchaseInteractor get() = this
val DiscountRepositoryHolder.purchaseRepository get() = discountRepository

/** What a discount choice loads. */
sealed interface Data {
    data class PurchaseDetails(val discount: CouponsResult) : Data
}

/** Sends the choice; answers the server's answer (the payment methods' form, with the discount). */
class PurchaseDetailsCallable(
    private val purchaseId: PurchaseId,
    private val dataSource: CouponCachedDataSource,
    private val selectedCoupons: List<String>?,
    private val bonusesSelectionState: BonusesSelectionState?,
) : () -> JSONObject {
    override fun invoke() = checkNotNull(dataSource.selector) { "No server to send the discount choice to" }
        .invoke(DiscountSelectionParams(purchaseId, selectedCoupons, bonusesSelectionState))
}

/** Reads the answer's discount. */
class PurchaseDetailsResponseParser(private val parser: ResponseHandler) : (JSONObject) -> Observable<Discount> {
    override fun invoke(answer: JSONObject) = answer.optJSONObject("discount")
        ?.let { AsyncCall.just(parser.discountDeserializer.deserialize(it)) }
        ?: AsyncCall.error(RuStorePaymentException.RuStorePaymentCommonException("Discount not available"))
}

/** Maps the discount into its coupons and bonuses, and caches it. */
class PurchaseDetailsMapper(private val repository: CouponRepository) : (Discount) -> CouponsResult {
    override fun invoke(discount: Discount) = repository.discountMapper.map(discount).also { repository.dataSource.discount = it }
}

class PurchaseDetailsResultMapper(val interactor: DiscountRepositoryHolder) : (CouponsResult) -> Data.PurchaseDetails {
    override fun invoke(result: CouponsResult) = Data.PurchaseDetails(result)
}

/** Any failure comes out as the SDK's payment error. */
class PurchaseDetailsErrorHandler(val interactor: DiscountRepositoryHolder) : (Throwable) -> Observable<Data.PurchaseDetails> {
    override fun invoke(error: Throwable) = AsyncCall.error<Data.PurchaseDetails>(
        error as? RuStorePaymentException ?: RuStorePaymentException.RuStorePaymentCommonException(error.message ?: error.toString()))
}

/** The choice sent: the bonuses' target state, the coupons selected now. */
fun DiscountSelectionParamsFactory.createParams(purchaseId: PurchaseId, bonuses: BonusesSelectionState, coupons: CouponState) =
    DiscountSelectionParams(purchaseId, when (coupons) {
        is CouponSelectionState.CancellationAvailable -> coupons.selectedCoupons.map { it.code }
        is CouponSelectionState.CancellationUnavailable -> coupons.selectedCoupons.map { it.code }
        else -> emptyList()
    }, bonuses)

/** The bonuses as the sheet shows them: none, or available (Full: to earn; Partial: spent on part of the price; Limited: locked). */
sealed interface BonusesState {
    object None : BonusesState

    sealed interface Available : BonusesState {
        data class Full(val available: Int, val isBonusesSelected: Boolean, val isCouponSelected: Boolean) : Available
        data class Partial(val spent: Int, val isBonusesSelected: Boolean, val isCouponSelected: Boolean) : Available
        data class Limited(val lockReason: LockReason, val isBonusesSelected: Boolean, val isCouponSelected: Boolean) : Available
    }
}

class BonusesStateMapper {
    fun map(discount: CouponsResult): BonusesState {
        val couponSelected = discount.state is CouponSelectionState.CancellationAvailable ||
            discount.state is CouponSelectionState.CancellationUnavailable
        return when (val bonuses = discount.bonusesInfo) {
            is BonusesInfo.Accrual -> BonusesState.Available.Full(bonuses.available, false, couponSelected)
            is BonusesInfo.Withdrawal -> BonusesState.Available.Partial(bonuses.spent, true, couponSelected)
            is BonusesInfo.AccrualLocked -> BonusesState.Available.Limited(bonuses.lockReason, false, couponSelected)
            is BonusesInfo.WithdrawalLocked -> BonusesState.Available.Limited(bonuses.lockReason, true, couponSelected)
            else -> BonusesState.None
        }
    }
}

/** The sheet's states with content, each with its bonuses; loading and failure carry none. */
sealed interface PaySheetState : SheetState {
    data class ApplicationContent(val purchase: ProductInfo, val bonusesState: BonusesState) : PaySheetState
    data class ProductContent(val product: ProductInfo, val bonusesState: BonusesState) : PaySheetState
    object Loading : PaySheetState {
        override val isLoading get() = true
    }
    data class Failure(val error: Throwable) : PaySheetState
}

/** Keeps the disposable of a running choice. */
typealias DisposableHandler = (Disposable) -> Unit

/** Told the purchase details a choice loaded. */
typealias SelectionCallback = (Data.PurchaseDetails) -> Unit

/** The choice loaded: the sheet's bonuses follow the discount answered. */
class ProductPurchaseCallbackHolder(
    private val presenterCallback: PresenterCallback,
    private val currentState: PaySheetState,
    private val owner: DiscountSelector,
    val isVerified: Boolean,
    val productInfo: ProductInfo,
    val invoiceId: InvoiceId,
    val purchaseId: PurchaseId,
    private val selectionCallback: SelectionCallback,
) : AsyncCall.Observer<Data.PurchaseDetails> {
    override fun onSuccess(value: Data.PurchaseDetails) {
        val bonuses = owner.bonusesStateMapper.map(value.discount)
        presenterCallback.invoke(when (currentState) {
            is PaySheetState.ApplicationContent -> currentState.copy(bonusesState = bonuses)
            is PaySheetState.ProductContent -> currentState.copy(bonusesState = bonuses)
            else -> currentState
        })
        selectionCallback(value)
    }
}

/** A choice that failed is logged; the sheet keeps its state. */
object DiscountErrorHandler : AsyncCall.Observer<Any?> {
    override fun onError(error: Throwable) = ErrorLogger().error(error)
}

/** What the delayed call waits on: nothing. */
object SelectionDelaySource : () -> Unit {
    override fun invoke() = Unit
}

/** After the delay the sheet goes back to the state it had. */
class DelayedStateSuccessHandler(private val onDataLoaded: PresenterCallback, private val state: PaySheetState) : AsyncCall.Observer<Unit> {
    override fun onSuccess(value: Unit) = onDataLoaded.invoke(state)
}

class DelayedStateErrorHandler(private val onDataLoaded: PresenterCallback, private val state: PaySheetState) : AsyncCall.Observer<Unit> {
    override fun onError(error: Throwable) = onDataLoaded.invoke(state)
}
