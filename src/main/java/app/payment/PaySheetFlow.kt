package app.payment

import app.scheduling.Disposable
import kotlinx.coroutines.flow.MutableStateFlow

/*
 * The payment sheet's presenter as the SDK's callbacks reach it (ErrorHandler, PresenterCallback,
 * ResultHandler, StateForwarder, ...), written from those callers with only the members they use.
 */

/** What the sheet is doing: binding a card or paying a purchase. */
sealed interface SheetState {
    object Binding : SheetState
    object Purchase : SheetState
}

/** A way of paying that the user picked on the sheet. */
interface PaymentMethod

/** A payment that failed, with its cause. */
class PaymentFailure(val cause: Throwable)

/** A coupon or bonus choice the sheet refused or could not make. */
sealed interface PaySheetError

/** The sheet's state, as the session keeps it. */
class SheetStateHolder {
    val state = MutableStateFlow<SheetState?>(null)

    fun update(newState: SheetState) {
        state.value = newState
    }
}

/**
 * The sheet's presenter: it follows its session's state, hands what happens to the sheet and its
 * listeners, and keeps the requests it runs so they are disposed together.
 */
class PaymentFlow(
    val session: PaymentSession,
    val sheet: Sheet,
    val listener: Listener,
    val sheetStateHandler: SheetStateHandler,
    val stateListener: StateListener,
) {
    interface Sheet {
        fun showError(failure: PaymentFailure)
        fun openOffer()
        fun pay(method: PaymentMethod)
    }

    fun interface Listener {
        fun onError(error: PaySheetError)
    }

    fun interface SheetStateHandler {
        fun onSheetStateChanged(state: SheetState)
    }

    fun interface StateListener {
        fun onStateChanged(state: SheetState)
    }

    val state get() = session.stateHolder.state
    val disposables = mutableListOf<Disposable>()

    fun handleBindingError(error: Throwable) = sheet.showError(PaymentFailure(error))

    fun handlePurchaseError(error: Throwable) = sheet.showError(PaymentFailure(error))

    fun handlePaymentMethod(method: PaymentMethod) = sheet.pay(method)

    fun openOffer() = sheet.openOffer()
}
