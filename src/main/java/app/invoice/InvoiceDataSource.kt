package app.invoice

import app.payment.PaymentContext
import constraints.SmsConstraints
import invoice.Invoice
import invoice.InvoiceRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import logging.LoggerFactory
import org.json.JSONObject
import payment.network.GetRequestConfigurer
import payment.network.PaymentClient
import payment.network.PaymentRequestSender
import payment.network.PostRequestConfigurer
import payment.network.WebRequestBuilder
import responses.SuccessResponse

/**
 * The invoice calls of the payment server, sent through PaymentRequestSender (so under the
 * client's base URL, with its auth retry and its errors as ApiException): the invoice, paying it
 * with a method, asking for an SMS code and checking the code the user typed.
 */
class InvoiceDataSource(
    private val client: PaymentClient,
    private val context: PaymentContext,
    loggerFactory: LoggerFactory,
) {
    private val logger = loggerFactory.get("InvoiceDataSource")

    suspend fun getInvoice(invoiceId: String): Invoice {
        logger.log { InvoiceMessage(invoiceId)().toString() }
        return invoice(send("invoices/$invoiceId", GetRequestConfigurer))
    }

    /** The invoice once its status changes or waitMillis pass (long polling; 0: at once). */
    suspend fun getInvoiceStatus(invoiceId: String, waitMillis: Long): Invoice {
        logger.log { InvoiceStatusMessage(invoiceId)().toString() }
        return invoice(send("invoices/$invoiceId/status?wait=$waitMillis", GetRequestConfigurer))
    }

    /** Pays the invoice with the request's method; its fields are the body (card: cardNumber, expiry, cvc). */
    suspend fun postInvoice(invoiceId: String, request: InvoiceRequest): Invoice {
        logger.log { PostInvoiceMessage(invoiceId, request)().toString() }
        val body = JSONObject(request.fields).toString()
        return invoice(send("invoices/$invoiceId/${request.paymentMethod.lowercase()}", PostRequestConfigurer(body)))
    }

    /** Pays the invoice by card (fields cardNumber, expiry, cvc); answers the phone the bank sends the SMS code to. */
    suspend fun payByCard(invoiceId: String, card: Map<String, String>): String =
        body(send("invoices/$invoiceId/card", PostRequestConfigurer(JSONObject(card).toString()))).getString("phone")

    /** Has a new code sent; answers the rules the code follows. */
    suspend fun requestSmsWithVerifyCode(invoiceId: String): SmsConstraints {
        logger.log { SmsVerifyCodeMessage(invoiceId)().toString() }
        val c = body(send("invoices/$invoiceId/sms", PostRequestConfigurer("{}"))).getJSONObject("constraints")
        return SmsConstraints(
            codeLength = c.getInt("codeLength"),
            codeRegex = c.getString("codeRegex"),
            resendLimit = c.getInt("resendLimit"),
            resendSeconds = c.getInt("resendSeconds"),
        )
    }

    /** Checks the code; the answer is the invoice as it stands after the check. */
    suspend fun verifyPhoneNumber(invoiceId: String, code: String): Invoice {
        logger.log { VerifyPhoneMessage(invoiceId)().toString() }
        val body = JSONObject().put("code", code).toString()
        return invoice(send("invoices/$invoiceId/sms/verify", PostRequestConfigurer(body)))
    }

    /**
     * The payment methods the invoice offers ("paymentMethods": availablePaymentMethods, each with
     * its type), its discount and the loyalty programme's config ("loyalty": visible), as the server
     * answers them (the form PaymentMethodsResponseMapper reads).
     */
    suspend fun getPaymentMethods(invoiceId: String): responses.NetworkResponse =
        send("invoices/$invoiceId/payment-methods", GetRequestConfigurer)

    /** Pays the invoice in a bank app (method SBP, SBOLPAY or TPAY): answers the app's deep link. */
    suspend fun payInBankApp(invoiceId: String, method: String): String =
        body(send("invoices/$invoiceId/${method.lowercase()}", PostRequestConfigurer("{}"))).getString("deeplink")

    /**
     * Pays the invoice on a payment page (method NEWCARD: a card typed on the bank's page; MOBILE:
     * from the phone's account): answers the page's "paymentUrl" and the purchase's "purchaseType".
     */
    suspend fun payOnPage(invoiceId: String, method: String): JSONObject =
        body(send("invoices/$invoiceId/${method.lowercase()}", PostRequestConfigurer("{}")))

    /** Sends a discount choice (the coupons chosen, the bonuses' use; null: unchanged) for the invoice. */
    suspend fun selectDiscount(invoiceId: String, coupons: List<String>?, bonuses: String?): JSONObject {
        val choice = JSONObject().putOpt("coupons", coupons?.let { org.json.JSONArray(it) }).putOpt("bonuses", bonuses)
        return body(send("invoices/$invoiceId/discount", PostRequestConfigurer(choice.toString())))
    }

    /** Sent on the IO dispatcher: the client's requests block. */
    private suspend fun send(path: String, configurer: (WebRequestBuilder) -> WebRequestBuilder) = withContext(Dispatchers.IO) {
        PaymentRequestSender(configurer, client, path, context, null, PaymentClient.PaymentAction(::SuccessResponse)).send()
    }

    private fun body(response: responses.NetworkResponse) = JSONObject(response.jsonString).getJSONObject("body")

    private fun invoice(response: responses.NetworkResponse): Invoice {
        val json = body(response).getJSONObject("invoice")
        return Invoice(
            id = json.getString("id"),
            productId = json.getString("productId"),
            amount = json.getLong("amount"),
            currency = json.getString("currency"),
            status = json.getString("status"),
            paymentMethod = if (json.isNull("paymentMethod")) null else json.getString("paymentMethod"),
        )
    }
}
