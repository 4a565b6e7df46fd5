/*
 * Runs the discount selection flow for the pay sheet and adjusts bonus selection state.
 * applyDiscountSelection builds params from the target bonuses and coupon state, chains
 * DiscountAvailabilityCheck into PurchaseDetailsLoader, delivers results on the main dispatcher
 * and hands the subscription to the caller's DisposableHandler. The companion helpers need no
 * instance: one pushes an updated state at once and then a delayed follow-up, the other turns on
 * both selection flags for available bonus states.
 */
package app.payment

import dispatcher.DispatcherProvider
import reactive.AsyncCall
import reactive.AsyncCallDelay
import reactive.AsyncCallFlatMap
import reactive.AsyncCallObserveOn
import reactive.AsyncCallSubscribe
import ru.rustore.sdk.pay.model.InvoiceId
import ru.rustore.sdk.pay.model.PurchaseId

class DiscountSelector(
    val updateDiscountSelectionUseCase: DiscountRepositoryHolder,
    val discountSelectionParamsFactory: DiscountSelectionParamsFactory,
    val bonusesStateMapper: BonusesStateMapper,
    val analytics: PaySheetAnalytics,
) {

    fun applyDiscountSelection(
        purchaseId: PurchaseId,
        invoiceId: InvoiceId,
        productInfo: ProductInfo,
        targetBonusesSelectionState: BonusesSelectionState,
        currentCouponState: CouponState,
        currentState: PaySheetState,
        isVerified: Boolean,
        presenterCallback: PresenterCallback,
        selectionCallback: SelectionCallback,
        action: DisposableHandler,
    ) {
        // The same params object feeds both stages of the chain, so the availability check and the
        // load work from one selection.
        val params = discountSelectionParamsFactory.createParams(
            purchaseId,
            targetBonusesSelectionState,
            currentCouponState
        )
        // The disposable from subscribe goes to action, which then holds it; the handler object
        // receives this selector plus the purchase, invoice, product and state it needs.
        action.invoke(
            AsyncCallSubscribe.subscribe(
                AsyncCallObserveOn.observeOn(
                    AsyncCallFlatMap.flatMap(
                        AsyncCall.from(DiscountAvailabilityCheck(updateDiscountSelectionUseCase, params)),
                        PurchaseDetailsLoader(updateDiscountSelectionUseCase, params),
                    ),
                    DispatcherProvider.main(),
                ),
                ProductPurchaseCallbackHolder(
                    presenterCallback,
                    currentState,
                    this,
                    isVerified,
                    productInfo,
                    invoiceId,
                    purchaseId,
                    selectionCallback,
                ),
                DiscountErrorHandler,
            ),
        )
    }

    companion object {
        fun updateDiscountSelection(
            currentState: PaySheetState,
            action: BonusesState,
            onDataLoaded: PresenterCallback,
            onStartLoading: DisposableHandler,
        ) {
            // Only content states carry bonusesState, so Loading and Failure pass through
            // unchanged, and the new bonuses state is shown right away through onDataLoaded.
            val updatedState = when (currentState) {
                is PaySheetState.ApplicationContent -> currentState.copy(bonusesState = action)
                is PaySheetState.ProductContent -> currentState.copy(bonusesState = action)
                is PaySheetState.Loading, is PaySheetState.Failure -> currentState
            }
            onDataLoaded.invoke(updatedState)

            // After 1000 ms, on the main dispatcher, the handlers fire with the state from before
            // the update rather than updatedState; the subscription is handed to onStartLoading.
            onStartLoading.invoke(
                AsyncCallSubscribe.subscribe(
                    AsyncCallObserveOn.observeOn(
                        AsyncCallDelay.delay(AsyncCall.from(SelectionDelaySource), 1000L),
                        DispatcherProvider.main(),
                    ),
                    DelayedStateSuccessHandler(onDataLoaded, currentState),
                    DelayedStateErrorHandler(onDataLoaded, currentState),
                ),
            )
        }

        /**
         * Sets both bonuses and coupon selection for the Full, Partial and Limited variants; any
         * other state is returned as is.
         */
        fun enableSelectionFlags(state: BonusesState): BonusesState {
            return when (state) {
                is BonusesState.Available.Full -> state.copy(isBonusesSelected = true, isCouponSelected = true)
                is BonusesState.Available.Partial -> state.copy(isBonusesSelected = true, isCouponSelected = true)
                is BonusesState.Available.Limited -> state.copy(isBonusesSelected = true, isCouponSelected = true)
                else -> state
            }
        }
    }
}
