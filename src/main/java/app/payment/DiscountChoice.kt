package app.payment

import dispatcher.DispatcherProvider
import reactive.AsyncCall
import ru.rustore.sdk.pay.model.InvoiceId
import ru.rustore.sdk.pay.model.ProductType
import ru.rustore.sdk.pay.model.PurchaseId

/*
 * The discount choice's states and calls, written from DiscountSelectionFeature and
 * CouponDeselectAction: a choice is checked against the discount loaded (DiscountAvailabilityCheck),
 * sent to the payment server by the invoice's holder, and answered with the discount reloaded.
 */

/** The discount as the server answers it after a choice: the coupons and bonuses mapped. */
typealias PaySheetEvent = CouponsResult

/** The analytics type of an invoice's product type. */
typealias PaymentsTypeMapper = PurchaseTypeMapper

/** The purchase or invoice a sheet pays. */
data class PurchaseInfo(val invoiceId: InvoiceId, val purchaseId: PurchaseId, val purchaseType: ProductType)

/** The coupons of the sheet: one selected (alone, or locked among several), several, none chosen, or none at all. */
sealed interface DiscountSelection {
    data class Selected(val selectedCoupon: CouponUiModel, val multiple: Boolean, val isExpanded: Boolean) : DiscountSelection
    data class Multiple(val isExpanded: Boolean) : DiscountSelection
    data class Unselected(val isExpanded: Boolean) : DiscountSelection
    object Empty : DiscountSelection

    /** The coupons chosen on a purchase: owned (chosen by the user), a bonus's, none applicable, or a choice being applied. */
    sealed interface CouponChoice {
        fun couponIds(): List<CouponId> = emptyList()
    }

    data class Owned(val ids: List<CouponId>, val locked: Boolean) : CouponChoice {
        override fun couponIds() = ids
    }

    data class Bonus(val ids: List<CouponId>, val locked: Boolean) : CouponChoice {
        override fun couponIds() = ids
    }

    object NotApplicable : CouponChoice

    data class Applied(val couponIds: List<CouponId>) : CouponChoice {
        override fun couponIds() = couponIds
    }
}

/** The code a coupon is chosen by. */
val CouponUiModel.code get() = id.value

/** Builds the discount choice sent to the server. */
fun DiscountSelectionParamsFactory.create(purchaseId: PurchaseId, couponCodes: List<String>, bonusesSelectionState: BonusesSelectionState) =
    DiscountSelectionParams(purchaseId, couponCodes, bonusesSelectionState)

/**
 * Checks the choice against the discount loaded, sends it to the server (the invoice's holder does)
 * and answers the discount reloaded; runs on the I/O pool.
 */
fun DiscountRepositoryHolder.execute(params: DiscountSelectionParams): AsyncCall<PaySheetEvent> = AsyncCall.from {
    DiscountAvailabilityCheck(this, params).invoke()
    val source = discountRepository.dataSource
    checkNotNull(source.selector) { "No server to send the discount choice to" }.invoke(params)
    checkNotNull(source.paySheetEvent()) { "No discount answered" }
}.subscribeOn(DispatcherProvider.io())

/** Hands a call's error to a handler. */
class ErrorHandlerAdapter(private val handler: (Throwable) -> Unit) : AsyncCall.Observer<Any?> {
    override fun onError(error: Throwable) = handler(error)
}

/** A coupon that could not be unselected: the sheet goes back to its state before, and says the coupon stays. */
class InvoiceCouponErrorHandler(
    private val setState: (SheetState) -> Unit,
    private val baseState: SheetState,
    private val emitDiscountError: (CouponUnselectLockedError) -> Unit,
    val feature: DiscountSelectionFeature,
    val paymentsType: PaymentsType,
    val invoiceId: InvoiceId,
) : (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        setState(baseState)
        emitDiscountError(CouponUnselectLockedError)
    }
}

fun ApplicationCouponErrorHandler(
    setState: (SheetState) -> Unit,
    baseState: SheetState,
    emitDiscountError: (CouponUnselectLockedError) -> Unit,
    feature: DiscountSelectionFeature,
    invoiceId: InvoiceId,
) = InvoiceCouponErrorHandler(setState, baseState, emitDiscountError, feature, PaymentsType.APPLICATION, invoiceId)

/** A coupon unselected: the deselect is reported (CouponDeselectAction). */
class CouponUnselectSuccessHandler(
    private val feature: DiscountSelectionFeature,
    private val couponCode: String,
    private val paymentsType: PaymentsType,
    private val invoiceId: InvoiceId,
) : AsyncCall.Observer<PaySheetEvent> {
    override fun onSuccess(value: PaySheetEvent) = CouponDeselectAction(feature, couponCode, paymentsType, invoiceId).invoke(value)
}
