/*
 * Stand-in for the payment server the payment sheet talks to (its host cannot be reached from
 * here). It serves, on loopback and a free port, the requests the sheet's client
 * (payment.network.PaymentClient / PaymentRequestSender) sends under its base URL:
 *   POST invoices                      {"productId","amount","currency","loyalty","discount"} -> new invoice, status CREATED
 *   GET  invoices/{id}                 the invoice
 *   GET  invoices/{id}/payment-methods {"body":{"paymentMethods":{"availablePaymentMethods":[..],
 *                                       "selectedPaymentMethod":{..}},"loyalty":{..},"discount":{..}}} (the form
 *                                       PaymentMethodsResponseMapper reads; the discount as given at creation)
 *   POST invoices/{id}/discount        {"coupons":[ids],"bonuses":"ACCRUAL"|"WITHDRAWAL"} (each optional): the discount
 *                                       choice; coupons only among those available and while the coupons are UNLOCKED;
 *                                       the summary's couponDiscount and amountToPay follow
 *   POST invoices/{id}/card            {"cardNumber","expiry","cvc"}: checks the card (Luhn, expiry),
 *                                       then asks for an SMS code (status CONFIRMATION) to the card's phone ("phone", masked)
 *   POST invoices/{id}/sms             sends a new SMS code (at most MAX_SMS per invoice); answers the code's
 *                                       constraints {"codeLength","codeRegex","resendLimit","resendSeconds"}
 *   POST invoices/{id}/sms/verify      {"code"}: right code -> PAID; MAX_ATTEMPTS wrong codes -> FAILED
 *   POST invoices/{id}/sbp             fast-payment system: status WAITING and the bank-app deep link
 *   POST invoices/{id}/sbolpay, tpay   SberPay, T-Pay: the same, with the deep link of that bank's app
 *   POST invoices/{id}/newcard, mobile a new card on the bank's page, the mobile phone's account on the
 *                                       operator's page: status WAITING, {"paymentUrl","purchaseType":"ONE_STEP"}
 *   GET  invoices/{id}/status?wait=MS  polling; with wait, holds the answer until the status changes
 *                                       or MS pass (long polling)
 * State is kept per invoice. Nothing is paid unless a request (or, for the fast-payment system,
 * the test standing in for the bank app or payment page through confirmInBankApp) pays it. Errors answer
 * {"error":{"code":..,"message":..}} with 400 or 404. The client is pointed at it through
 * PaymentClient.Hooks.baseUrl() returning start()'s URL.
 */
package server.payment

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlin.random.Random

class PaymentServer {

    class Invoice(val id: String, val productId: String, val amount: Long, val currency: String) {
        /** The loyalty programme's config given at creation ("loyalty": {"visible": ..}), answered with the payment methods. */
        var loyalty: JSONObject? = null
        /** The invoice's discount given at creation (coupons, bonuses, price "summary"), answered with the payment methods. */
        var discount: JSONObject? = null
        var status = "CREATED"
        var method: String? = null
        var smsCode: String? = null
        var smsSent = 0
        var wrongCodes = 0
        var version = 0
    }

    private val invoices = ConcurrentHashMap<String, Invoice>()
    private val nextId = AtomicInteger(1)
    private var server: HttpServer? = null

    /** Starts on 127.0.0.1 on a free port; returns the base URL ("http://127.0.0.1:PORT/"). */
    fun start(): String {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        s.executor = java.util.concurrent.Executors.newCachedThreadPool()
        s.createContext("/") { exchange -> exchange.use { handle(it) } }
        s.start()
        server = s
        return "http://127.0.0.1:" + s.address.port + "/"
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    /** The last SMS code sent for an invoice, as the phone would show it. */
    fun smsCode(invoiceId: String): String? = invoices[invoiceId]?.smsCode

    /** The bank app confirms a payment handed to it (fast-payment system, SberPay, T-Pay) that is WAITING. */
    fun confirmInBankApp(invoiceId: String): Boolean {
        val invoice = invoices[invoiceId] ?: return false
        synchronized(invoice) {
            if (invoice.status != "WAITING" || (invoice.method !in BANK_APP_LINKS && invoice.method !in PAGES)) return false
            setStatus(invoice, "PAID")
        }
        return true
    }

    private fun handle(exchange: HttpExchange) {
        val parts = exchange.requestURI.path.trim('/').split('/').filter { it.isNotEmpty() }
        val method = exchange.requestMethod
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val json = if (body.isBlank()) JSONObject() else runCatching { JSONObject(body) }.getOrNull()
            ?: return error(exchange, 400, 1, "malformed body")
        if (parts.firstOrNull() != "invoices") return error(exchange, 404, 404, "not found")
        if (parts.size == 1) {
            if (method != "POST") return error(exchange, 404, 404, "not found")
            return create(exchange, json)
        }
        val invoice = invoices[parts[1]] ?: return error(exchange, 404, 404, "invoice not found")
        when (parts.drop(2).joinToString("/") to method) {
            "" to "GET" -> ok(exchange, JSONObject().put("invoice", invoiceJson(invoice)))
            "payment-methods" to "GET" -> ok(exchange, paymentMethods(invoice))
            "discount" to "POST" -> selectDiscount(exchange, invoice, json)
            "card" to "POST" -> payByCard(exchange, invoice, json)
            "sms" to "POST" -> sendSms(exchange, invoice)
            "sms/verify" to "POST" -> verifySms(exchange, invoice, json)
            "sbp" to "POST", "sbolpay" to "POST", "tpay" to "POST" -> payInBankApp(exchange, invoice, parts[2].uppercase())
            "newcard" to "POST", "mobile" to "POST" -> payOnPage(exchange, invoice, parts[2].uppercase())
            "status" to "GET" -> status(exchange, invoice, query(exchange)["wait"]?.toLongOrNull() ?: 0)
            else -> error(exchange, 404, 404, "not found")
        }
    }

    private fun create(exchange: HttpExchange, json: JSONObject) {
        val productId = json.optString("productId")
        val amount = json.optLong("amount", -1)
        if (productId.isEmpty() || amount <= 0) return error(exchange, 400, 2, "productId and amount are required")
        val invoice = Invoice("inv-" + nextId.getAndIncrement(), productId, amount, json.optString("currency", "RUB"))
        invoice.loyalty = json.optJSONObject("loyalty")
        invoice.discount = json.optJSONObject("discount")
        invoices[invoice.id] = invoice
        ok(exchange, JSONObject().put("invoice", invoiceJson(invoice)))
    }

    private fun paymentMethods(invoice: Invoice): JSONObject {
        val available = JSONArray()
        for (type in METHODS) available.put(JSONObject().put("type", type))
        val methods = JSONObject().put("availablePaymentMethods", available)
        invoice.method?.let { methods.put("selectedPaymentMethod", JSONObject().put("type", it)) }
        return JSONObject().put("paymentMethods", methods).putOpt("loyalty", invoice.loyalty).putOpt("discount", invoice.discount)
    }

    private fun selectDiscount(exchange: HttpExchange, invoice: Invoice, json: JSONObject) = synchronized(invoice) {
        val discount = invoice.discount ?: return error(exchange, 400, 10, "no discount")
        if (invoice.status == "PAID") return error(exchange, 400, 3, "invoice already paid")
        json.optJSONArray("coupons")?.let { chosen ->
            val coupons = discount.optJSONObject("coupons") ?: return error(exchange, 400, 11, "no coupons")
            if (coupons.optString("state") != "UNLOCKED") return error(exchange, 400, 12, "coupons are locked")
            val available = coupons.getJSONArray("available").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
            val ids = (0 until chosen.length()).map { chosen.getString(it) }
            if (ids.any { id -> available.none { it.getString("id") == id } }) return error(exchange, 400, 13, "no such coupon")
            coupons.put("selected", JSONArray(ids.map { JSONObject().put("id", it) }))
            discount.optJSONObject("summary")?.let { summary ->
                val couponDiscount = available.filter { it.getString("id") in ids }.sumOf { it.getLong("nominal") }
                val total = couponDiscount + summary.optLong("bonusesDiscount")
                summary.put("couponDiscount", couponDiscount).put("totalDiscount", total).put("amountToPay", summary.getLong("fullPrice") - total)
            }
        }
        json.optString("bonuses").takeIf { it.isNotEmpty() }?.let { state ->
            val bonuses = discount.optJSONObject("bonuses") ?: return error(exchange, 400, 14, "no bonuses")
            if (state !in setOf("ACCRUAL", "WITHDRAWAL") || bonuses.optString("state").endsWith("LOCKED")) return error(exchange, 400, 15, "bonuses are locked")
            bonuses.put("state", state)
        }
        ok(exchange, paymentMethods(invoice))
    }

    private fun payByCard(exchange: HttpExchange, invoice: Invoice, json: JSONObject) = synchronized(invoice) {
        if (invoice.status == "PAID") return error(exchange, 400, 3, "invoice already paid")
        val number = json.optString("cardNumber").filter { it.isDigit() }
        if (number.length !in 13..19 || !luhn(number)) return error(exchange, 400, 4, "invalid card number")
        if (!validExpiry(json.optString("expiry"))) return error(exchange, 400, 5, "card expired or invalid expiry")
        if (json.optString("cvc").let { it.length != 3 || !it.all(Char::isDigit) }) return error(exchange, 400, 6, "invalid cvc")
        invoice.method = "CARD"
        invoice.wrongCodes = 0
        newSms(invoice)
        setStatus(invoice, "CONFIRMATION")
        ok(exchange, JSONObject().put("invoice", invoiceJson(invoice)).put("phone", CARD_PHONE))
    }

    private fun sendSms(exchange: HttpExchange, invoice: Invoice) = synchronized(invoice) {
        if (invoice.status != "CONFIRMATION") return error(exchange, 400, 7, "no confirmation pending")
        if (invoice.smsSent >= MAX_SMS) return error(exchange, 400, 8, "sms limit reached")
        newSms(invoice)
        ok(exchange, JSONObject().put("smsLeft", MAX_SMS - invoice.smsSent).put("constraints", JSONObject()
            .put("codeLength", 6).put("codeRegex", "[0-9]+").put("resendLimit", MAX_SMS).put("resendSeconds", RESEND_SECONDS)))
    }

    private fun verifySms(exchange: HttpExchange, invoice: Invoice, json: JSONObject) = synchronized(invoice) {
        if (invoice.status != "CONFIRMATION") return error(exchange, 400, 7, "no confirmation pending")
        if (json.optString("code") == invoice.smsCode) {
            setStatus(invoice, "PAID")
        } else {
            invoice.wrongCodes++
            if (invoice.wrongCodes >= MAX_ATTEMPTS) {
                setStatus(invoice, "FAILED")
            } else {
                return error(exchange, 400, 9, "wrong code, ${MAX_ATTEMPTS - invoice.wrongCodes} attempts left")
            }
        }
        ok(exchange, JSONObject().put("invoice", invoiceJson(invoice)))
    }

    private fun payInBankApp(exchange: HttpExchange, invoice: Invoice, method: String) = synchronized(invoice) {
        if (invoice.status == "PAID") return error(exchange, 400, 3, "invoice already paid")
        invoice.method = method
        setStatus(invoice, "WAITING")
        ok(exchange, JSONObject().put("invoice", invoiceJson(invoice))
            .put("deeplink", BANK_APP_LINKS.getValue(method) + invoice.id + "?sum=" + invoice.amount))
    }

    private fun payOnPage(exchange: HttpExchange, invoice: Invoice, method: String) = synchronized(invoice) {
        if (invoice.status == "PAID") return error(exchange, 400, 3, "invoice already paid")
        invoice.method = method
        setStatus(invoice, "WAITING")
        val page = "http://127.0.0.1:" + server!!.address.port + "/pages/" + method.lowercase() + "/" + invoice.id
        ok(exchange, JSONObject().put("invoice", invoiceJson(invoice)).put("paymentUrl", page).put("purchaseType", "ONE_STEP"))
    }

    private fun status(exchange: HttpExchange, invoice: Invoice, waitMs: Long) {
        val deadline = System.currentTimeMillis() + waitMs.coerceAtMost(30_000)
        synchronized(invoice) {
            val seen = invoice.version
            while (invoice.version == seen && invoice.status !in FINAL) {
                val left = deadline - System.currentTimeMillis()
                if (left <= 0) break
                (invoice as Object).wait(left)
            }
            ok(exchange, JSONObject().put("invoice", invoiceJson(invoice)))
        }
    }

    private fun newSms(invoice: Invoice) {
        invoice.smsCode = Random.nextInt(0, 1_000_000).toString().padStart(6, '0')
        invoice.smsSent++
    }

    private fun setStatus(invoice: Invoice, status: String) {
        invoice.status = status
        invoice.version++
        (invoice as Object).notifyAll()
    }

    private fun invoiceJson(invoice: Invoice) = JSONObject()
        .put("id", invoice.id).put("productId", invoice.productId).put("amount", invoice.amount)
        .put("currency", invoice.currency).put("status", invoice.status)
        .put("paymentMethod", invoice.method ?: JSONObject.NULL)

    private fun luhn(number: String): Boolean {
        var sum = 0
        for ((i, c) in number.reversed().withIndex()) {
            var d = c - '0'
            if (i % 2 == 1) { d *= 2; if (d > 9) d -= 9 }
            sum += d
        }
        return sum % 10 == 0
    }

    /** "MM/YY", not before this month. */
    private fun validExpiry(expiry: String): Boolean {
        val m = Regex("""(\d{2})/(\d{2})""").matchEntire(expiry) ?: return false
        val month = m.groupValues[1].toInt()
        val year = 2000 + m.groupValues[2].toInt()
        if (month !in 1..12) return false
        val now = java.util.Calendar.getInstance()
        val thisYear = now.get(java.util.Calendar.YEAR)
        val thisMonth = now.get(java.util.Calendar.MONTH) + 1
        return year > thisYear || (year == thisYear && month >= thisMonth)
    }

    private fun query(exchange: HttpExchange): Map<String, String> =
        exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to java.net.URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    private fun ok(exchange: HttpExchange, body: JSONObject) = send(exchange, 200, JSONObject().put("body", body).toString())

    private fun error(exchange: HttpExchange, status: Int, code: Int, message: String) =
        send(exchange, status, JSONObject().put("error", JSONObject().put("code", code).put("message", message)).toString())

    private fun send(exchange: HttpExchange, code: Int, body: String) {
        val bytes = body.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    companion object {
        /** Payment methods offered for every invoice (plain data). */
        val METHODS = listOf("CARD", "SBP", "SBOLPAY", "TPAY", "MOBILE")
        /** Where each bank-app way's deep link points (the invoice id and sum follow). */
        val BANK_APP_LINKS = mapOf("SBP" to "https://qr.nspk.ru/", "SBOLPAY" to "sberpay://pay/", "TPAY" to "tpay://pay/")
        /** The ways paid on a payment page (newcard, mobile). */
        val PAGES = setOf("NEWCARD", "MOBILE")
        const val MAX_SMS = 3
        const val MAX_ATTEMPTS = 3
        const val RESEND_SECONDS = 60
        /** The phone every card's bank sends its codes to, masked as banks show it. */
        const val CARD_PHONE = "+7 900 ***-**-00"
        private val FINAL = setOf("PAID", "FAILED")
    }
}
