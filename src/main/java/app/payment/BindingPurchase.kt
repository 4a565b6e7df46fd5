package app.payment

import ru.rustore.sdk.pay.model.InvoiceId
import ru.rustore.sdk.pay.model.OrderId
import ru.rustore.sdk.pay.model.ProductId
import ru.rustore.sdk.pay.model.ProductType
import ru.rustore.sdk.pay.model.PurchaseId
import ru.rustore.sdk.pay.model.PurchaseType
import ru.rustore.sdk.pay.model.Quantity

/* What BindingPurchaseViewModel (a purchase paid with a bound card) reads and publishes. */

/** A subscription of a running call, as the payment SDK names it. */
typealias Disposable = app.scheduling.Disposable

/** The active purchase of the payment repository: present, or none. */
sealed interface ActivePurchaseState {
    object Present : ActivePurchaseState
    object Absent : ActivePurchaseState
}

/** The payment repository's state: its active purchase, if any. */
class PurchaseState {
    @Volatile var activePurchase: ActivePurchaseState? = null
}

/** What the binding purchase knows of its purchase: nothing, an existing purchase, or its invoice found. */
sealed interface PurchaseStatus {
    object Empty : PurchaseStatus
    data class Existing(val purchase: ExistingPurchase) : PurchaseStatus
    data class Found(val invoice: InvoiceInfo, val request: Any?) : PurchaseStatus
}

/** A purchase that already exists: its ids and type. */
data class ExistingPurchase(val purchaseId: PurchaseId, val invoiceId: InvoiceId, val purchaseType: PurchaseType)

/** Holds the purchase status and tells its observers each new one. */
class PurchaseSubject(@Volatile var value: PurchaseStatus) {
    val observers = java.util.concurrent.CopyOnWriteArrayList<(PurchaseStatus) -> Unit>()

    fun onNext(status: PurchaseStatus) {
        value = status
        observers.forEach { it(status) }
    }
}

/** The read side of a purchase subject. */
class PurchaseObservable private constructor(private val subject: PurchaseSubject) {
    val value get() = subject.value

    fun observe(observer: (PurchaseStatus) -> Unit) = subject.observers.add(observer)

    companion object {
        fun of(subject: PurchaseSubject) = PurchaseObservable(subject)
    }
}

/** Where a binding payment stands. */
sealed interface BindingState {
    object Idle : BindingState
}

/** The payment's events. */
sealed interface PaymentEvent {
    data class InvoiceReady(val purchaseId: PurchaseId, val invoiceId: InvoiceId) : PaymentEvent
}

/** A payment's outcome, as the payment results publish it. */
sealed interface PaymentResult {
    sealed interface PurchaseFinishResult : PaymentResult {
        data class Failure(
            val purchaseId: PurchaseId,
            val invoiceId: InvoiceId?,
            val orderId: OrderId?,
            val quantity: Quantity?,
            val productId: ProductId?,
            val purchaseType: PurchaseType?,
            val sandbox: Boolean?,
            val productType: ProductType?,
            val cause: Throwable,
        ) : PurchaseFinishResult
    }

    sealed interface PurchaseResult : PaymentResult {
        data class Failure(val purchaseId: PurchaseId, val invoiceId: InvoiceId, val purchaseType: PurchaseType, val cause: Throwable) : PurchaseResult
    }
}

/** A failed binding payment is reported as the view model reports its errors. */
internal class BindingErrorHandler(private val viewModel: BindingPurchaseViewModel) : reactive.AsyncCall.Observer<Any?> {
    override fun onError(error: Throwable) = viewModel.onBindingError(error)
}

/** A binding payment's result is published on the result channel. */
internal class BindingResultHandler(private val viewModel: BindingPurchaseViewModel) : reactive.AsyncCall.Observer<Any?> {
    override fun onSuccess(value: Any?) {
        if (value is PaymentResult) viewModel.resultChannel.channel.publish(value, false)
    }
}
