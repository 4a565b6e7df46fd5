/*
 * Drives a card payment from a new invoice through SMS confirmation against a local payment
 * server, then checks how the payment-following flow reports the outcome. Setup starts the server
 * and wires a client whose state hook reports an anonymous session at the server's base URL. It
 * then creates a fresh invoice whose id every later step reuses. Each test pays by card, runs the
 * verification view model's resend and submit steps, and calls followPayment, which polls the
 * invoice and returns the one screen result handed to the router. The card must be accepted before
 * the server holds an SMS code to fetch.
 */
package app.verification.sms

import android.os.Looper
import java.time.Duration
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import app.invoice.InvoiceDataSource
import app.payment.PaymentContext
import app.payment.PaymentState
import app.payment.PaymentStateHooks
import config.PaymentFeatureFlags
import constraints.SmsConstraints
import invoice.InvoiceRequest
import kotlinx.coroutines.runBlocking
import logging.LoggerFactory
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import params.StartParams
import payment.network.PaymentClient
import payment.network.PaymentRequestSender
import payment.network.PostRequestConfigurer
import providers.PaymentProvider
import responses.SuccessResponse
import ru.rustore.sdk.billingclient.errors2.ApiException
import server.payment.PaymentServer
import app.navigation.ScreenResult
import events.EventBus
import listener.ResultListener
import navigation.Router
import navigation.ScreenState
import navigation.ScreenType
import payment.errors.PaymentErrorHandler
import payment.flow.FinishCode
import payment.flow.PaymentFlow
import paymentmethod.PaymentMethodInfo
import polling.LongPollingParams

/** An invoice paid by card and confirmed with the SMS code, against the payment server stand-in. */
@RunWith(RobolectricTestRunner::class)
class CardSmsPaymentTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own server, started in
     * start and stopped in stop.
     */
    private val server = PaymentServer()
    private lateinit var context: PaymentContext
    private lateinit var client: PaymentClient
    private lateinit var invoices: InvoiceDataSource
    private lateinit var invoiceId: String

    @Before
    fun start() {
        // The server picks its port when it starts, so the base URL is known only here; the state
        // hook below captures it.
        val baseUrl = server.start()
        context = PaymentContext(RuntimeEnvironment.getApplication(), object : PaymentProvider {})
        // The hook returns the same anonymous state on every call, so every request goes to this
        // server with the fixed token.
        client = PaymentClient(PaymentStateHooks { PaymentState.Anonymous(baseUrl, "token", false) }, PaymentFeatureFlags(), LoggerFactory())
        invoices = InvoiceDataSource(client, context, LoggerFactory())
        // send suspends, so runBlocking waits for it. The invoice is created by a POST with the
        // amount that cardPaymentConfirmedWithSmsCode later reads back as 49900.
        val created = runBlocking {
            PaymentRequestSender(PostRequestConfigurer("""{"productId":"premium_year","amount":49900}"""), client, "invoices",
                context, null, PaymentClient.PaymentAction(::SuccessResponse)).send()
        }
        // The id is read from body.invoice.id of the raw JSON; any other shape throws here and
        // fails setup.
        invoiceId = JSONObject(created.jsonString).getJSONObject("body").getJSONObject("invoice").getString("id")
    }

    @After
    fun stop() = server.stop()

    /**
     * Both tests use the same expiry and CVC, so only the card number decides acceptance;
     * wrongSmsCodeAndDeclinedCard changes just the last digit.
     */
    private fun payByCard(number: String) = runBlocking {
        invoices.postInvoice(invoiceId, InvoiceRequest("CARD", mapOf("cardNumber" to number, "expiry" to "12/40", "cvc" to "123")))
    }

    /**
     * The local SmsConstraints are replaced by the server's values after startResend (code length
     * 6, resend limit MAX_SMS). The request and verify lambdas wrap the data-source calls in
     * runCatching, so failures reach the view model as results.
     */
    private fun verification() = VerificationViewModel(
        context.context, "+7 900 000-00-00", SmsConstraints(4, "[0-9]+", 1, 30), { true },
        { runCatching { invoices.requestSmsWithVerifyCode(invoiceId) } },
        { code -> runCatching { invoices.verifyPhoneNumber(invoiceId, code) } },
    )

    /** Polls the invoice the way the sheet follows a payment; the outcome goes through the result error handler to the router. */
    private fun followPayment(): ScreenResult {
        // The router callback collects every result; single() below fails the test if the flow
        // routes none or more than one.
        val results = mutableListOf<ScreenResult>()
        val router = Router { results.add(it) }
        val flow = PaymentFlow(invoices, router, EventBus {}, LoggerFactory())
        val handler = PaymentErrorHandler(router)
        // Polling errors go through PaymentErrorHandler with the router, so timeouts and failures
        // also end up in results.
        val holder = PaymentFlow.Holder { handler.handleError(it, ScreenType.PAYMENT, ResultListener {}) }
        // With 200 ms waits and 2 retries, a payment that never settles ends quickly in a timeout
        // instead of hanging the test.
        runBlocking { flow.checkPaymentState(invoiceId, holder, LongPollingParams(waitMillis = 200, maxRetries = 2)) }
        return results.single()
    }

    @Test
    fun cardPaymentConfirmedWithSmsCode() {
        // The invoice from setup is still CREATED with the posted amount.
        val invoice = runBlocking { invoices.getInvoice(invoiceId) }
        assertEquals("CREATED", invoice.status)
        assertEquals(49900L, invoice.amount)
        // A valid card moves the invoice to CONFIRMATION, where it waits for the SMS code.
        assertEquals("CONFIRMATION", payByCard("4111 1111 1111 1111").status)

        val vm = verification()
        // startResend asks the server for a code, and the reply carries the constraints checked
        // next.
        runBlocking { startResend(vm) }
        // The code's rules now come from the server.
        assertEquals(6, vm.smsConstraints.codeLength)
        assertEquals(PaymentServer.MAX_SMS, vm.smsConstraints.resendLimit)
        assertFalse(vm.state.value.isLoading)
        // The resend countdown runs on the main looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        assertEquals(VerificationState.Timer.Counting("New code in 59 s"), vm.state.value.timer)
        // Moving forward another full RESEND_SECONDS takes the countdown past zero, so the timer
        // ends as Finished.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(PaymentServer.RESEND_SECONDS.toLong()))
        assertEquals(VerificationState.Timer.Finished, vm.state.value.timer)
        // Reducing with the server's constraints sets the state's code length and the sent
        // message.
        vm.reduce(PhoneNumberSentReducer(vm, StartParams(vm.phoneNumber, vm.smsConstraints)))
        assertEquals(6, vm.state.value.codeLength)
        assertEquals("Code sent to +7 900 000-00-00", vm.state.value.message?.text)

        // The real code is read from the server, so the test does not depend on how codes are
        // made.
        val code = server.smsCode(invoiceId)!!
        // Three characters are fewer than the code length of 6, so the flag stays false until the
        // full code is entered.
        vm.onCodeChanged(code.take(3))
        assertFalse(vm.state.value.flag.value)
        vm.onCodeChanged(code)
        assertTrue(vm.state.value.flag.value)
        // submitCode verifies with the server; on success paymentState becomes Completed with the
        // paid invoice.
        runBlocking { vm.submitCode(code) }

        val done = vm.paymentState.value as paymentstatus.PaymentState.Completed
        assertEquals("PAID", done.invoice.status)
        assertEquals("CARD", done.invoice.paymentMethod)
        assertEquals("PAID", runBlocking { invoices.getInvoice(invoiceId) }.status)
        // The invoice is already PAID, so polling settles and routes a successful-payment result
        // for the payment screen with no method.
        val result = followPayment()
        assertEquals(FinishCode.SUCCESSFUL_PAYMENT, result.finishCode)
        assertEquals(ScreenState(ScreenType.PAYMENT, PaymentMethodInfo.NoMethod), result.screenState)
    }

    @Test
    fun wrongSmsCodeAndDeclinedCard() {
        // A card number failing the check digit is declined with the server's error.
        val declined = runCatching { payByCard("4111 1111 1111 1112") }.exceptionOrNull() as ApiException.HttpErrorException
        // A failed check digit comes back as HTTP 400 with server error code 4, and the invoice
        // stays CREATED.
        assertEquals(400, declined.statusCode)
        assertEquals(4, declined.errorCode)
        assertEquals("CREATED", runBlocking { invoices.getInvoice(invoiceId) }.status)

        payByCard("4111 1111 1111 1111")
        val vm = verification()
        runBlocking { startResend(vm) }
        // Chooses a six-digit code that is sure to differ from the real one.
        val wrong = server.smsCode(invoiceId)!!.let { if (it == "000000") "111111" else "000000" }
        vm.onCodeChanged(wrong)
        runBlocking { vm.submitCode(wrong) }

        // A wrong code leaves the payment Idle and puts one error in the replay cache, with server
        // code 9.
        assertTrue(vm.paymentState.value is paymentstatus.PaymentState.Idle)
        val error = vm.errors.replayCache.single().throwable as ApiException.HttpErrorException
        assertEquals(9, error.errorCode)
        assertTrue(error.details!!.startsWith("wrong code"))
        assertNotEquals("PAID", runBlocking { invoices.getInvoice(invoiceId) }.status)
        // Loading is cleared even when verification fails.
        assertFalse(vm.state.value.isLoading)

        // Still waiting for a code: the polling runs out of retries and the sheet reports a timeout.
        assertEquals(FinishCode.PAYMENT_TIMEOUT, followPayment().finishCode)
        // Wrong codes up to the limit fail the payment.
        repeat(PaymentServer.MAX_ATTEMPTS - 1) { runBlocking { vm.submitCode(wrong) } }
        // The one wrong submit above plus MAX_ATTEMPTS - 1 more reach the server's attempt limit,
        // which moves the payment to Failed.
        assertTrue(vm.paymentState.value is paymentstatus.PaymentState.Failed)
        // A failed invoice is routed as an unhandled form error with ErrorDialog(null) as the
        // method info.
        val failed = followPayment()
        assertEquals(FinishCode.UNHANDLED_FORM_ERROR, failed.finishCode)
        assertEquals(PaymentMethodInfo.ErrorDialog(null), failed.screenState.methodInfo)
    }
}
