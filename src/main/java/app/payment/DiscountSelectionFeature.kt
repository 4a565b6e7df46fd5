/*
 * Removes the selected coupon from a payment sheet, or refuses to. Nothing happens unless a coupon
 * is selected. A multiple selection or a loading sheet gets a locked error. Otherwise the
 * selection is set to Unselected at once, keeping the expanded flag, and the discount use case is
 * then run with no coupon codes, with its result observed on the main dispatcher. The error
 * handler gets the sheet state from before the change, and the subscription goes to the caller
 * through addDisposable.
 */
package app.payment

import app.payment.DiscountSelection.Empty
import app.payment.DiscountSelection.Multiple
import app.payment.DiscountSelection.Selected
import app.payment.DiscountSelection.Unselected
import app.scheduling.Disposable
import app.reactive.observeOn
import app.reactive.subscribe
import app.scheduler.Dispatchers
import ru.rustore.sdk.pay.model.PurchaseId

/**
 * Holds no sheet state of its own: it reads the state it is given and writes only through
 * setState.
 */
public class DiscountSelectionFeature(
  public val updateDiscountSelectionUseCase: DiscountRepositoryHolder,
  public val discountSelectionParamsFactory: DiscountSelectionParamsFactory,
  public val analytics: PaySheetAnalytics,
) {

  /**
   * Application and invoice sheets follow the same path and differ only in the analytics payment
   * type. Unselected, Multiple and Empty selections return without any effect.
   */
  public fun handleState(
    state: SheetState,
    setState: (SheetState) -> Unit,
    emitDiscountError: (CouponUnselectLockedError) -> Unit,
    addDisposable: (Disposable) -> Unit,
  ) {
    when (state) {
      is SheetState.Application -> {
        val discountSelection = state.discountSelection

        // The early return also smart-casts discountSelection to Selected for the call below.
        if (discountSelection !is Selected) return

        emitDiscountErrorIfNeededOrUnselectCoupon(
          baseState = state,
          setState = setState,
          emitDiscountError = emitDiscountError,
          discountSelection = discountSelection,
          paymentsType = PaymentsType.APPLICATION,
          addDisposable = addDisposable,
        )
      }

      is SheetState.Invoice -> {
        if (state.discountSelection !is Selected) return

        // Invoice sheets take the analytics type from the invoice's purchase type, while
        // application sheets always use APPLICATION.
        val paymentAnalyticsType: PaymentsType = PaymentsTypeMapper.map(state.invoice.purchaseType)

        val discountSelection = state.discountSelection

        emitDiscountErrorIfNeededOrUnselectCoupon(
          baseState = state,
          setState = setState,
          emitDiscountError = emitDiscountError,
          discountSelection = discountSelection,
          paymentsType = paymentAnalyticsType,
          addDisposable = addDisposable,
        )
      }
    }
  }

  /**
   * The checks run in order: the multiple flag, then loading. Only when both are false is the
   * coupon unselected, and both refusals emit the same error object.
   */
  private fun emitDiscountErrorIfNeededOrUnselectCoupon(
    baseState: SheetState,
    setState: (SheetState) -> Unit,
    emitDiscountError: (CouponUnselectLockedError) -> Unit,
    discountSelection: Selected,
    paymentsType: PaymentsType,
    addDisposable: (Disposable) -> Unit,
  ) {
    when {
      discountSelection.multiple -> emitDiscountError(CouponUnselectLockedError)
      // While the sheet reports isLoading, this path starts no new request and only reports the
      // lock.
      baseState.isLoading -> emitDiscountError(CouponUnselectLockedError)
      else -> unselectCoupon(
        baseSate = baseState,
        setState = setState,
        emitDiscountError = emitDiscountError,
        paymentsType = paymentsType,
        addDisposable = addDisposable,
      )
    }
  }

  /**
   * Each branch first writes the new state and then sends the request, so the sheet shows the
   * coupon as removed before the server answers.
   */
  private fun unselectCoupon(
    baseSate: SheetState,
    setState: (SheetState) -> Unit,
    emitDiscountError: (CouponUnselectLockedError) -> Unit,
    paymentsType: PaymentsType,
    addDisposable: (Disposable) -> Unit,
  ) {
    when (baseSate) {
      is SheetState.Application -> {
        // This cast holds only because handleState has already checked for Selected; any other
        // selection would throw ClassCastException.
        val discountSelection = baseSate.discountSelection as Selected

        // Unselected keeps only isExpanded, so the expanded flag survives the removal.
        setState(baseSate.copy(discountSelection = Unselected(discountSelection.isExpanded)))

        // The invoice id is read from the pre-change state and handed to both handlers.
        val invoiceId = baseSate.purchase.invoiceId

        // Unselecting sends the request with no coupon codes.
        checkDiscountCodeAvailability(
          addDisposable = addDisposable,
          purchaseId = baseSate.purchase.purchaseId,
          couponCodes = emptyList(),
          bonusesSelectionState = baseSate.bonusesSelectionState,
          onError = ErrorHandlerAdapter(
            ApplicationCouponErrorHandler(setState, baseSate, emitDiscountError, this, invoiceId),
          ),
          onSuccess = CouponUnselectSuccessHandler(this, discountSelection.selectedCoupon.code, paymentsType, invoiceId),
        )
      }

      is SheetState.Invoice -> {
        val discountSelection = baseSate.discountSelection as Selected

        setState(baseSate.copy(discountSelection = Unselected(discountSelection.isExpanded)))

        val invoiceId = baseSate.invoice.invoiceId

        // This branch matches the application one, except that its error handler also gets the
        // analytics payment type.
        checkDiscountCodeAvailability(
          addDisposable = addDisposable,
          purchaseId = baseSate.invoice.purchaseId,
          couponCodes = emptyList(),
          bonusesSelectionState = baseSate.bonusesSelectionState,
          onError = ErrorHandlerAdapter(
            InvoiceCouponErrorHandler(setState, baseSate, emitDiscountError, this, paymentsType, invoiceId),
          ),
          onSuccess = CouponUnselectSuccessHandler(this, discountSelection.selectedCoupon.code, paymentsType, invoiceId),
        )
      }
    }
  }

  /**
   * Builds params from the purchase id, codes and bonuses state, then runs the use case. The error
   * and success handlers are delivered on the main dispatcher, and the subscription is handed to
   * addDisposable.
   */
  private fun checkDiscountCodeAvailability(
    addDisposable: (Disposable) -> Unit,
    purchaseId: PurchaseId,
    couponCodes: List<String>,
    bonusesSelectionState: BonusesSelectionState,
    onError: ErrorHandlerAdapter,
    onSuccess: CouponUnselectSuccessHandler,
  ) {
    // Without also(addDisposable), the caller would hold no handle for disposing of this
    // subscription.
    discountSelectionParamsFactory
      .create(
        purchaseId = purchaseId,
        couponCodes = couponCodes,
        bonusesSelectionState = bonusesSelectionState,
      )
      .let { params ->
        updateDiscountSelectionUseCase.execute(params)
      }
      .observeOn(Dispatchers.main())
      .subscribe(onError, onSuccess)
      .also(addDisposable)
  }

  /**
   * This is a pure helper. For example, Selected with isExpanded false becomes a copy with
   * isExpanded true, and every other field is kept.
   */
  public companion object {

    // Flips the expanded flag; the other states come back unchanged.
    @JvmStatic
    public fun invertSelectionState(oldState: DiscountSelection): DiscountSelection = when (oldState) {
      is Selected -> oldState.copy(isExpanded = !oldState.isExpanded)
      is Multiple -> oldState.copy(isExpanded = !oldState.isExpanded)
      is Unselected -> oldState
      is Empty -> oldState
    }
  }
}
