package app.payment

import androidx.fragment.app.Fragment
import app.invoice.InvoiceDataSource
import app.scheduling.Disposable
import dispatcher.DispatcherProvider
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import reactive.AsyncCall
import ru.rustore.sdk.pay.model.InvoiceId
import ru.rustore.sdk.pay.model.ProductType
import ru.rustore.sdk.pay.model.PurchaseId
import ru.rustore.sdk.pay.model.PurchaseType
import ru.rustore.sdk.pay.model.Url

/*
 * The purchase use cases and callbacks that PaymentMethodHandler runs, written from its callers:
 * a new card or the mobile phone pays on the payment page the server answers, which the
 * handlers open once the purchase type and payment type are recorded.
 */

/** Called when a purchase starts loading. */
typealias LoadingCallback = () -> Unit

/** Receives the running purchase's subscription, so that its owner can dispose it. */
typealias SubscriptionCallback = (Disposable) -> Unit

/** The payment page of a purchase paid from the mobile phone's account. */
typealias PaymentParams = MobilePhone

private fun pageOf(invoices: InvoiceDataSource, invoiceId: InvoiceId, method: String): JSONObject =
    runBlocking { invoices.payOnPage(invoiceId.value, method) }

/** Asks the server for the page on which a new card pays the invoice. */
class PurchaseWithNewCardUseCase(private val invoices: InvoiceDataSource) {
    operator fun invoke(purchaseId: PurchaseId, invoiceId: InvoiceId): AsyncCall<NewCardPayment> = AsyncCall.from {
        val page = pageOf(invoices, invoiceId, "NEWCARD")
        NewCardPayment(Url(page.getString("paymentUrl")), purchaseId, invoiceId, PurchaseTypeMapper().map(page.optString("purchaseType")))
    }.subscribeOn(DispatcherProvider.io())
}

/** Asks the server for the page on which the mobile phone's account pays the invoice. */
class PurchaseWithMobilePhoneUseCase(private val invoices: InvoiceDataSource) {
    operator fun invoke(purchaseId: PurchaseId, invoiceId: InvoiceId): AsyncCall<PaymentParams> = AsyncCall.from {
        val page = pageOf(invoices, invoiceId, "MOBILE")
        PaymentParams(Url(page.getString("paymentUrl")), purchaseId, invoiceId, PurchaseTypeMapper().map(page.optString("purchaseType")))
    }.subscribeOn(DispatcherProvider.io())
}

/** Keeps the purchase type of the application's purchase being paid. */
class UpdateApplicationPurchaseTypeUseCase {
    var purchaseType: PurchaseType? = null
        private set

    fun execute(purchaseType: PurchaseType) {
        this.purchaseType = purchaseType
    }
}

/** How the purchase being paid is paid, as the sheet reports its outcome. */
sealed interface PaymentTypeStatus
object NewCardPaymentStatus : PaymentTypeStatus
object PhonePaymentStatus : PaymentTypeStatus

/** Keeps how the purchase being paid is paid. */
class HumTask {
    var paymentType: PaymentTypeStatus? = null
        private set

    fun execute(status: PaymentTypeStatus) {
        paymentType = status
    }
}

/** Hands a purchase's error to the sheet's error callback. */
class NewCardErrorHandler(private val onError: ErrorCallback) : AsyncCall.Observer<Any?> {
    override fun onError(error: Throwable) = onError.invoke(error)
}

typealias MobilePhoneErrorHandler = NewCardErrorHandler

/** A new card's payment page opens (NewCardPurchaseHandler). */
class NewCardResultHandler(
    private val owner: PaymentMethodHandler,
    val productType: ProductType,
    val invoiceId: InvoiceId,
    val purchaseId: PurchaseId,
) : AsyncCall.Observer<NewCardPayment> {
    override fun onSuccess(value: NewCardPayment) = NewCardPurchaseHandler(owner).invoke(value)
}

/** The mobile phone's payment page opens (MobilePhonePurchaseHandler). */
class MobilePhoneResultHandler(
    private val owner: PaymentMethodHandler,
    val productType: ProductType,
    val invoiceId: InvoiceId,
    val purchaseId: PurchaseId,
) : AsyncCall.Observer<PaymentParams> {
    override fun onSuccess(value: PaymentParams) = MobilePhonePurchaseHandler(owner).invoke(value)
}

/** Opens a payment page in the navigator's sheet. */
fun NavigatorHolder4.openRedirect(url: Url) = navigator.openRedirect(url.value)

fun NavigatorHolder4.openNewCardRedirect(url: Url) = navigator.openRedirect(url.value)

/** Shows a screen of the sheet, then reports it shown. */
fun NavigatorHolder3.showFragment(fragment: Fragment, callback: FragmentTransactionCallback) {
    navigator.showScreen(fragment)
    callback.invoke()
}

/** Reports that a screen of the sheet is shown. */
class FragmentTransactionCallback(val navigator: NavigatorHolder3, val fragment: Fragment) : () -> Unit {
    override fun invoke() { android.util.Log.i("PaySheet", "shown: ${fragment.javaClass.simpleName} ${fragment.arguments?.keySet()}") }
}

/** The screen on which a saved card's binding is confirmed: its ids come in its arguments. */
class BindingConfirmationFragment : Fragment()
