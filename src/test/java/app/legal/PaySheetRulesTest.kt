/*
 * Checks the payment sheet's rules under Robolectric. Every screen result the router receives is
 * appended to results, and each check takes the oldest one off, so checks read results in routing
 * order. smsCodeRules drives verification view models with stubbed code receiving and verifying.
 * resultScreenRules passes polling results through the error handler. returnLinkRules starts a
 * local payment server, creates an invoice on it over HTTP and resolves return links against that
 * invoice.
 */
package app.legal

import android.net.Uri
import app.invoice.InvoiceDataSource
import app.invoice.InvoiceHolder
import app.navigation.ScreenResult
import app.payment.PaymentContext
import app.payment.PaymentState
import app.payment.PaymentStateHooks
import app.resources.StringIds
import app.verification.sms.CodeExpiredReducer
import app.verification.sms.VerificationState
import app.verification.sms.VerificationViewModel
import app.verification.sms.startResend
import config.PaymentFeatureFlags
import constraints.SmsConstraints
import kotlinx.coroutines.runBlocking
import listener.ResultListener
import logging.LoggerFactory
import navigation.Router
import navigation.ScreenType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import payment.errors.PaymentErrorHandler
import payment.errors.PaymentPollingResult
import payment.flow.FinishCode
import payment.flow.PaymentFlow
import paymentmethod.PaymentMethodInfo
import providers.PaymentProvider
import purchase.PurchaseState
import purchasepayload.PurchaseStatePayload
import result.ErrorDetails
import ru.rustore.sdk.billingclient.errors2.BillingError
import server.payment.PaymentServer
import ui.deeplink.DeeplinkViewModel

/** The payment sheet's state rules: the SMS code's, the result screens' and the return link's. */
@RunWith(RobolectricTestRunner::class)
class PaySheetRulesTest {
    private val context = RuntimeEnvironment.getApplication()
    private val results = mutableListOf<ScreenResult>()
    /**
     * JUnit makes a new instance for each test method, so every test starts with an empty results
     * list.
     */
    private val router = Router { results.add(it) }

    /**
     * Every model starts with codes of length 6 matching "[0-9]+"; receive supplies the
     * constraints a resend brings, and the verifier always fails.
     */
    private fun verification(receive: suspend () -> Result<SmsConstraints>, verified: MutableList<String> = mutableListOf()) =
        VerificationViewModel(context, "+7 900", SmsConstraints(6, "[0-9]+", 3, 60), { true },
            object : VerificationViewModel.CodeReceiver { override suspend fun receive() = receive() },
            object : VerificationViewModel.CodeVerifier {
                // The code is recorded on every call, so verified lists each code that reached
                // verification.
                override suspend fun verify(code: String) = Result.failure<invoice.Invoice>(IllegalStateException(code)).also { verified.add(code) }
            })

    @Test
    fun smsCodeRules() {
        val verified = mutableListOf<String>()
        val vm = verification({ Result.success(SmsConstraints(6, "[0-9]+", 3, 60)) }, verified)
        // Only a code of the exact length that matches the pattern may be sent.
        for ((code, allowed) in listOf("12345" to false, "1234567" to false, "12a456" to false, "123456" to true)) {
            vm.onCodeChanged(code)
            // The code is the assertion message, so a failure names its case: "12345" is one digit
            // short, "1234567" one digit long, and "12a456" has the right length but fails the
            // pattern.
            assertEquals(code, allowed, vm.state.value.flag.value)
        }
        // An expired code says so and can't be sent any more.
        vm.reduce(CodeExpiredReducer(vm))
        assertEquals(VerificationState.Message.Text("The code has expired. Ask for a new one."), vm.state.value.message)
        // submitCode suspends, so it runs under runBlocking.
        runBlocking { vm.submitCode("123456") }
        // The expired code never reached the verifier.
        assertEquals(emptyList<String>(), verified)

        // Rules the code could not be typed under fail the timer and start no countdown; a failed request tells why and ends loading.
        val invalid = verification({ Result.success(SmsConstraints(0, "", 3, 60)) })
        // The received constraints have length 0 and an empty pattern.
        runBlocking { startResend(invalid) }
        assertEquals(VerificationState.Timer.Failed, invalid.state.value.timer)
        // The model still takes on the received constraints: codeLength goes from 6 to 0.
        assertEquals(0, invalid.smsConstraints.codeLength)
        val failing = verification({ Result.failure(IllegalStateException("sms limit reached")) })
        runBlocking { startResend(failing) }
        // single() also requires that exactly one error was emitted.
        assertEquals("sms limit reached", failing.errors.replayCache.single().message)
        assertFalse(failing.state.value.isLoading)
        // A null timer means the failed request set neither a countdown nor Failed.
        assertEquals(null, failing.state.value.timer)
    }

    /**
     * Each call uses a new handler on the PAYMENT screen with a listener that does nothing;
     * removeAt(0) throws when nothing was routed, so the helper also requires that the handler
     * routed a result.
     */
    private fun handle(result: PaymentPollingResult): ScreenResult {
        PaymentErrorHandler(router).handleError(result, ScreenType.PAYMENT, ResultListener {})
        return results.removeAt(0)
    }

    @Test
    fun resultScreenRules() {
        // A return link's outcome closes the sheet with its own code and message.
        for ((state, code, message) in listOf(
            Triple(ui.deeplink.PaymentState.CLOSED_BY_USER, FinishCode.CLOSED_BY_USER, StringIds.closedByUserMessage),
            Triple(ui.deeplink.PaymentState.PAYMENT_TIMEOUT, FinishCode.PAYMENT_TIMEOUT, StringIds.paymentFailedMessage),
            Triple(ui.deeplink.PaymentState.SUCCESSFUL_PAYMENT, FinishCode.SUCCESSFUL_PAYMENT, -1),
        )) {
            val result = handle(PaymentPollingResult.WithDeeplinkResultState(state))
            assertEquals(code, result.finishCode)
            assertEquals(ScreenType.NONE, result.screenState.screenType)
            // A successful payment still carries a message resource, with the id -1.
            assertEquals(message, (result.errorDetails as ErrorDetails.MessageResource).resourceId)
        }
        // Only a paid, confirmed or completed purchase is a success; a purchase being checked tells so.
        for (state in PurchaseState.values()) {
            val result = handle(PaymentPollingResult.WithPurchaseStatePayload(PurchaseStatePayload(state, null)))
            val paid = state in setOf(PurchaseState.PAID, PurchaseState.CONFIRMED, PurchaseState.COMPLETED)
            assertEquals(state.name, if (paid) FinishCode.SUCCESSFUL_PAYMENT else FinishCode.UNHANDLED_FORM_ERROR, result.finishCode)
            // Success or not, a purchase-state result always leaves the method as UnhandledMethod.
            assertEquals(PaymentMethodInfo.UnhandledMethod, result.screenState.methodInfo)
        }
        // Besides the failure code from the loop, CHECKING carries text details described as
        // "PurchaseCheckingError".
        assertEquals("PurchaseCheckingError", (handle(PaymentPollingResult.WithPurchaseStatePayload(
            PurchaseStatePayload(PurchaseState.CHECKING, null))).errorDetails as ErrorDetails.Text).description)
        // A form's own error shows as a dialog, unless it came while long polling.
        val declined = BillingError.PurchaseError.PaymentError(null, null, null, null)
        assertEquals(PaymentMethodInfo.ErrorDialog(declined.getUserMessage()), handle(PaymentPollingResult.WithThrowable(declined)).screenState.methodInfo)
        // The second argument true marks the error as having come while long polling.
        assertEquals(PaymentMethodInfo.UnhandledMethod, handle(PaymentPollingResult.WithThrowable(declined, true)).screenState.methodInfo)
    }

    @Test
    fun returnLinkRules() {
        val server = PaymentServer()
        // start gives the base URL that both the client and the invoice request use; the finally
        // block stops the server even when an assertion fails.
        val baseUrl = server.start()
        try {
            // The state hooks always report an anonymous state that points at the local server.
            val client = payment.network.PaymentClient(PaymentStateHooks { PaymentState.Anonymous(baseUrl, "", false) }, PaymentFeatureFlags(), LoggerFactory())
            val invoices = InvoiceDataSource(client, PaymentContext(context, object : PaymentProvider {}), LoggerFactory())
            // The invoice is created by POSTing a JSON body straight to the server, and its id is
            // read from body.invoice.id of the reply.
            val id = org.json.JSONObject(java.net.URL(baseUrl + "invoices").openConnection().let { it as java.net.HttpURLConnection }.run {
                requestMethod = "POST"; doOutput = true
                outputStream.use { it.write("""{"productId":"p","amount":100}""".toByteArray()) }
                inputStream.readBytes().decodeToString()
            }).getJSONObject("body").getJSONObject("invoice").getString("id")
            val holder = InvoiceHolder(invoices, id)
            val flow = PaymentFlow(invoices, router, {}, LoggerFactory(), id)
            val model = DeeplinkViewModel(payment.finish.LoadInvoiceDetailsInteractor(holder), PaymentErrorHandler(router),
                analytics.Analytics, flow, config.Config(), holder, LoggerFactory())
            // Hands the model a return link with the given query, then waits for the first routed
            // result.
            fun resolve(query: String): ScreenResult {
                model.resolve(Uri.parse("yowindow://rustore/sdkPay/back?$query"))
                val end = System.currentTimeMillis() + 10_000
                // The main looper is idled in 50 ms steps for up to 10 s, which runs the work the
                // model posts to the main thread; if no result arrives in that time, removeAt(0)
                // fails the test.
                while (results.isEmpty() && System.currentTimeMillis() < end) shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50))
                return results.removeAt(0)
            }
            // A bank that could not pay leaves the result unknown; a payment not found, or a link that starts no purchase, fails.
            assertEquals(FinishCode.RESULT_UNKNOWN, resolve("invoiceId=$id&status=impossible").finishCode)
            assertEquals(FinishCode.UNHANDLED_FORM_ERROR, resolve("invoiceId=$id&status=not_found").finishCode)
            assertEquals(FinishCode.UNHANDLED_FORM_ERROR, resolve("invoiceId=$id&startPurchase=false").finishCode)
            // A link of another invoice is not acted on: its load fails.
            val other = resolve("invoiceId=inv-9&status=success")
            assertEquals(FinishCode.UNHANDLED_FORM_ERROR, other.finishCode)
            // The failure's message names the invoice the link pointed at.
            assertTrue((other.errorDetails as ErrorDetails.Text).message!!.contains("inv-9"))
            // None of the links routed more than one result.
            assertTrue(results.isEmpty())
        } finally {
            server.stop()
        }
    }
}
