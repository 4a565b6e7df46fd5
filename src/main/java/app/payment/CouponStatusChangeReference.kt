/*
 * Handles a coupon tap on a PaymentFlow. When the coupon's selected flag is set, it passes the
 * current state to the feature's discount flow initialization. Otherwise it works on a Purchase or
 * Invoice sheet. It drops the tap if a discount is already Applied. If the sheet is processing or
 * the selection is locked, it emits CouponSelectLockedError. If neither applies, it switches the
 * state to Applied and starts the discount update request on the IO scheduler. The request's
 * result goes to DiscountOutcomeHandler through a flow callback that holds the earlier state.
 * Errors go to PaymentErrorHandler. The receiver gets the subscription through addDisposable.
 */
package app.payment

internal class CouponStatusChangeReference(
    private val receiver: PaymentFlow,
) : (CouponUiModel) -> Unit {

    override fun invoke(coupon: CouponUiModel) {
        val feature = receiver.input.discountSelectionFeature
        val currentState = receiver.stateHolder.current()
        // Bound references, so the callbacks created below write state and errors back into the
        // same receiver.
        val setState = receiver::applyState
        val emitDiscountError = receiver::emitDiscountError
        val addDisposable = receiver::addDisposable

        // A selected coupon skips every guard below and sends no update request.
        if (coupon.selected) {
            feature.initializeDiscountFlow(
                state = currentState,
                setState = setState,
                emitDiscountError = emitDiscountError,
                addDisposable = addDisposable,
            )
            return
        }

        // Purchase and Invoice run the same guard order; they differ in where ids come from, in
        // the callback type and in the product type.
        when (currentState) {
            is SheetState.Purchase -> {
                // A tap on an already Applied selection is ignored without emitting any error.
                if (currentState.selection is DiscountSelection.Applied) {
                    return
                }
                // A processing sheet rejects the tap with the locked error instead of queuing it.
                if (currentState.isProcessing) {
                    emitDiscountError(CouponSelectLockedError)
                    return
                }

                // NotApplicable never counts as locked; the Applied arm repeats the earlier early
                // return and keeps the when exhaustive.
                val isLocked = when (val selection = currentState.selection) {
                    is DiscountSelection.Owned -> selection.locked
                    is DiscountSelection.Bonus -> selection.locked
                    is DiscountSelection.NotApplicable -> false
                    is DiscountSelection.Applied -> return
                }
                if (isLocked) {
                    emitDiscountError(CouponSelectLockedError)
                    return
                }

                // The state turns Applied before the request runs and keeps the coupon ids of the
                // prior selection, not the tapped one.
                setState(
                    currentState.copy(
                        selection = DiscountSelection.Applied(
                            couponIds = currentState.selection.couponIds(),
                        ),
                    ),
                )

                // Takes currentState as captured before the Applied switch, so the outcome
                // handling gets the earlier sheet.
                val flowCallback = ApplicationPaymentFlowCallback(
                    setState = setState,
                    previousState = currentState,
                    emitError = emitDiscountError,
                    feature = feature,
                    invoiceId = currentState.purchase.invoiceId,
                )
                // The request carries only the tapped coupon's id.
                val params = feature.discountSelectionParamsFactory.create(
                    purchaseId = currentState.purchase.purchaseId,
                    couponIds = listOf(coupon.id),
                    settings = currentState.settings,
                )
                // Success and failure handlers are separate; the error handler is tagged with the
                // coupon, APPLICATION type and invoice.
                addDisposable(
                    feature.updateDiscountSelectionUseCase
                        .invoke(params = params)
                        .subscribeOn(Schedulers.io())
                        .subscribe(
                            DiscountOutcomeHandler(flowCallback = flowCallback),
                            PaymentErrorHandler(
                                feature = feature,
                                couponId = coupon.id,
                                productType = PurchaseProductType.APPLICATION,
                                invoiceId = currentState.purchase.invoiceId,
                            ),
                        ),
                )
            }
            is SheetState.Invoice -> {
                if (currentState.selection is DiscountSelection.Applied) {
                    return
                }

                // Unlike the Purchase branch's fixed APPLICATION, the product type here comes from
                // the application info.
                val purchaseProductType = currentState.info.applicationInfo.toPurchaseProductType()
                if (currentState.isProcessing) {
                    emitDiscountError(CouponSelectLockedError)
                    return
                }

                val isLocked = when (val selection = currentState.selection) {
                    is DiscountSelection.Owned -> selection.locked
                    is DiscountSelection.Bonus -> selection.locked
                    is DiscountSelection.NotApplicable -> false
                    is DiscountSelection.Applied -> return
                }
                if (isLocked) {
                    emitDiscountError(CouponSelectLockedError)
                    return
                }

                setState(
                    currentState.copy(
                        selection = DiscountSelection.Applied(
                            couponIds = currentState.selection.couponIds(),
                        ),
                    ),
                )

                val flowCallback = InvoicePaymentFlowCallback(
                    setState = setState,
                    previousState = currentState,
                    emitError = emitDiscountError,
                    feature = feature,
                    productType = purchaseProductType,
                    invoiceId = currentState.info.invoiceId,
                )
                val params = feature.discountSelectionParamsFactory.create(
                    purchaseId = currentState.info.purchaseId,
                    couponIds = listOf(coupon.id),
                    settings = currentState.settings,
                )
                addDisposable(
                    feature.updateDiscountSelectionUseCase
                        .invoke(params = params)
                        .subscribeOn(Schedulers.io())
                        .subscribe(
                            DiscountOutcomeHandler(flowCallback = flowCallback),
                            PaymentErrorHandler(
                                feature = feature,
                                couponId = coupon.id,
                                productType = purchaseProductType,
                                invoiceId = currentState.info.invoiceId,
                            ),
                        ),
                )
            }
        }
    }
}
