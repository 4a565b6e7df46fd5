package app.payment

import reactive.AsyncCall
import ru.rustore.sdk.pay.model.InvoiceId
import ru.rustore.sdk.pay.model.ProductType
import ru.rustore.sdk.pay.model.PurchaseId

/*
 * A coupon's tap (CouponStatusChangeReference), written from it: an unselected coupon is applied
 * (sent to the server), the sheet showing the choice the server answers, or going back to its
 * state before on a failure; a selected one is unselected (DiscountSelectionFeature).
 */

/** The tap on a selected coupon unselects it. */
fun DiscountSelectionFeature.initializeDiscountFlow(
    state: SheetState?,
    setState: (SheetState) -> Unit,
    emitDiscountError: (PaySheetError) -> Unit,
    addDisposable: (app.scheduling.Disposable) -> Unit,
) {
    if (state != null) handleState(state, setState, emitDiscountError, addDisposable)
}

/** The choice of coupons sent, with the bonuses' choice. */
@JvmName("createForCoupons")
fun DiscountSelectionParamsFactory.create(purchaseId: PurchaseId, couponIds: List<CouponId>, settings: BonusesSelectionState) =
    DiscountSelectionParams(purchaseId, couponIds.map { it.value }, settings)

operator fun DiscountRepositoryHolder.invoke(params: DiscountSelectionParams) = execute(params)

/** The analytics type of the product an application's invoice is for. */
val PurchaseInfo.applicationInfo get() = purchaseType

fun ProductType.toPurchaseProductType() = PurchaseTypeMapper.map(this)

/** The coupons the server answers as chosen: owned, locked when they may not be cancelled. */
fun CouponsResult.couponChoice(): DiscountSelection.CouponChoice = when (val coupons = state) {
    is CouponSelectionState.CancellationAvailable -> DiscountSelection.Owned(coupons.selectedCoupons.map { it.id }, false)
    is CouponSelectionState.CancellationUnavailable -> DiscountSelection.Owned(coupons.selectedCoupons.map { it.id }, true)
    else -> DiscountSelection.NotApplicable
}

/** A coupon choice's outcome: the sheet shows the choice answered, or goes back to its state before and says so. */
open class InvoicePaymentFlowCallback(
    private val setState: (SheetState) -> Unit,
    private val previousState: SheetState,
    private val emitError: (PaySheetError) -> Unit,
    val feature: DiscountSelectionFeature,
    val productType: PurchaseProductType,
    val invoiceId: InvoiceId,
) {
    fun onSuccess(discount: PaySheetEvent) = setState(when (previousState) {
        is SheetState.Purchase -> previousState.copy(selection = discount.couponChoice())
        is SheetState.Invoice -> previousState.copy(selection = discount.couponChoice())
        else -> previousState
    })

    fun onError() {
        setState(previousState)
        emitError(CouponSelectionError)
    }
}

class ApplicationPaymentFlowCallback(
    setState: (SheetState) -> Unit,
    previousState: SheetState,
    emitError: (PaySheetError) -> Unit,
    feature: DiscountSelectionFeature,
    invoiceId: InvoiceId,
) : InvoicePaymentFlowCallback(setState, previousState, emitError, feature, PurchaseProductType.APPLICATION, invoiceId)

/** Hands a coupon choice's outcome, success or failure, to its flow callback. */
class DiscountOutcomeHandler(private val flowCallback: InvoicePaymentFlowCallback) : AsyncCall.Observer<PaySheetEvent> {
    override fun onSuccess(value: PaySheetEvent) = flowCallback.onSuccess(value)

    override fun onError(error: Throwable) = flowCallback.onError()
}

/** Reports a coupon choice that failed. */
class PaymentErrorHandler(
    private val feature: DiscountSelectionFeature,
    private val couponId: CouponId,
    private val productType: PurchaseProductType,
    private val invoiceId: InvoiceId,
) : AsyncCall.Observer<Any?> {
    override fun onError(error: Throwable) = feature.analytics.paySheetCouponSelectFailed(couponId.value, productType, invoiceId)
}
