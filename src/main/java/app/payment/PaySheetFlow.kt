package app.payment

import app.scheduling.Disposable
import kotlinx.coroutines.flow.MutableStateFlow

/*
 * The payment sheet's presenter as the SDK's callbacks reach it (ErrorHandler, PresenterCallback,
 * ResultHandler, StateForwarder, ...), written from those callers with only the members they use.
 */

/** What the sheet is doing: binding a card or paying a purchase; paying an application's purchase or an invoice, with their discount choice. */
interface SheetState {
    /** A request of the sheet is running. */
    val isLoading: Boolean get() = false

    /** A request of the sheet is running: the coupons may not change. */
    val isProcessing: Boolean get() = isLoading

    object Binding : SheetState

    /** Paying a purchase, with the coupons' choice ([selection]) and the bonuses' ([settings]). */
    data class Purchase(
        val purchase: PurchaseInfo,
        val selection: DiscountSelection.CouponChoice = DiscountSelection.NotApplicable,
        val settings: BonusesSelectionState = BonusesSelectionState.ACCRUAL,
        override val isLoading: Boolean = false,
    ) : SheetState

    data class Application(
        val purchase: PurchaseInfo,
        val discountSelection: DiscountSelection,
        val bonusesSelectionState: BonusesSelectionState,
        override val isLoading: Boolean = false,
    ) : SheetState

    data class Invoice(
        val invoice: PurchaseInfo,
        val discountSelection: DiscountSelection,
        val bonusesSelectionState: BonusesSelectionState,
        override val isLoading: Boolean = false,
        val selection: DiscountSelection.CouponChoice = DiscountSelection.NotApplicable,
    ) : SheetState {
        val info get() = invoice
        val settings get() = bonusesSelectionState
    }
}

/** A way of paying that the sheet offers; an unavailable one is not listed. */
interface PaymentMethod {
    class Unavailable : PaymentMethod

    /** Paying with a card not saved yet. */
    object NewCard : PaymentMethod

    /** Paying with a saved card (its binding). */
    data class Binding(val bindingId: String) : PaymentMethod

    /** A saved card whose binding is to be confirmed before it pays. */
    data class BindingConfirmation(val bindingId: String) : PaymentMethod

    /** Paying in another app or on another screen of the sheet. */
    object ExternalMethod : PaymentMethod

    object AdditionalMethod : PaymentMethod

    /** Paying from the mobile phone's account, on the operator's payment page. */
    object MobilePhone : PaymentMethod

    /** A payment method row: its icon and text. */
    data class Entry(val icon: ru.rustore.sdk.pay.model.Url, val info: Info) : PaymentMethod {
        data class Info(val text: String)
    }

    /** A bank bound to the fast-payment system: its logo, name and payment system's logo. */
    data class SbpBinding(val bankLogoUrl: ru.rustore.sdk.pay.model.Url, val bank: Bank, val paymentSystemLogoUrl: ru.rustore.sdk.pay.model.Url) : PaymentMethod {
        data class Bank(val name: String)
    }

    /** A row that acts rather than pays (adding a way). */
    object Action : PaymentMethod

    /** A way the server names and the sheet does not know. */
    data class Unsupported(val type: String) : PaymentMethod
}

/** The sheet's presenter, as its rows call it. */
typealias PaymentPresenter = PaymentFlow

/** Inflates the sheet's list rows into their parent. */
object ViewInflater {
    fun inflate(parent: android.view.ViewGroup, layout: Int): android.view.View =
        android.view.LayoutInflater.from(parent.context).inflate(layout, parent, false)
}

/** A row of the sheet's payment method list. */
data class PaymentMethodItem(val paymentMethod: PaymentMethod, val isSelected: Boolean)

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

    fun current() = state.value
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
    val input: Input = Input(),
) {
    /** What the presenter works with: the discount choice over the invoice's coupons (by default none loaded: no choice opens). */
    class Input(
        val discountSelectionFeature: DiscountSelectionFeature =
            DiscountSelectionFeature(DiscountRepositoryHolder(CouponRepository()), DiscountSelectionParamsFactory(), PaySheetAnalytics()),
    )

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

    fun purchaseWithNewCard() = handlePaymentMethod(PaymentMethod.NewCard)

    val stateHolder get() = session.stateHolder

    fun applyState(state: SheetState) = stateHolder.update(state)

    fun emitDiscountError(error: PaySheetError) = listener.onError(error)

    fun addDisposable(disposable: Disposable) {
        disposables += disposable
    }
}
