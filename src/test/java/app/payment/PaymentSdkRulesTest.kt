/*
 * Checks the payment SDK's parsing and validation rules with plain inputs. Discount JSON goes
 * through PaymentParser's paymentMapper, payment-methods answers through
 * PaymentMethodsResponseMapper, and payment DTOs through PurchaseDependencies and SberPayMapper.
 * Public keys go through KeyStorageSaver, and signatures are checked against a freshly generated
 * RSA pair. The sheet's method list, error routing by session state and purchase statuses by
 * product type are checked as well. Each test builds its own objects, and every rejection asserted
 * here is a specific exception thrown during the call.
 */
package app.payment

import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import p9.PaymentWayItem
import responses.SuccessResponse
import ru.rustore.sdk.pay.model.PurchaseId
import ru.rustore.sdk.pay.model.PurchaseType
import ru.rustore.sdk.pay.model.RuStorePaymentException
import ru.rustore.sdk.pay.model.Url

/** The payment SDK's rules for the discount, the payment methods answer, payment URLs and public keys. */
@RunWith(RobolectricTestRunner::class)
class PaymentSdkRulesTest {
    private val discounts = PaymentParser().paymentMapper

    @Test
    fun discountNeedsItsSummaryCouponsAndBonusesAreOptional() {
        // The summary fragment has no braces of its own, so it can be spliced into each discount
        // object below.
        val summary = """"summary":{"couponDiscount":100,"bonusesDiscount":50,"fullPrice":1000,"amountToPay":850,"totalDiscount":150}"""
        val plain = discounts.toDiscount(JSONObject("{$summary}"))
        assertNull(plain.coupons)
        assertNull(plain.bonuses)
        assertEquals(DiscountInfo(100, 50, 1000, 850, 150), plain.discountInfo)
        // The coupons key may be null, but an object without a summary is rejected.
        assertThrows(JSONException::class.java) { discounts.toDiscount(JSONObject("""{"coupons":null}""")) }

        val coupon = """{"id":"c1","nominal":100,"shortDescription":"-1 RUB","couponInterval":{"startDate":"2026-01-01","endDate":"2026-02-01"},
            "status":"ACTIVE","segment":"ALL"}"""
        val withCoupon = discounts.toDiscount(JSONObject("""{"coupons":{"available":[$coupon],"selected":[{"id":"c1"}],"state":"UNLOCKED"},$summary}"""))
        assertEquals(CouponInterval("2026-01-01", "2026-02-01"), withCoupon.coupons!!.available.single().couponInterval)
        // The coupon JSON has no resolution field, which reads back as null.
        assertNull(withCoupon.coupons!!.available.single().resolution)
        assertEquals(listOf(SelectedCoupon("c1")), withCoupon.coupons!!.selected)
        // A coupon without its interval spoils the whole discount.
        val noInterval = coupon.replace(Regex(""""couponInterval":\{[^}]*\},"""), "")
        // One coupon without an interval makes the whole discount fail, rather than that coupon
        // being dropped.
        assertThrows(JSONException::class.java) {
            discounts.toDiscount(JSONObject("""{"coupons":{"available":[$noInterval],"selected":[],"state":"UNLOCKED"},$summary}"""))
        }
    }

    @Test
    fun paymentMethodsAnswerNeedsItsWaysAndReadsABadSelectionAsNone() {
        val mapper = PaymentMethodsResponseMapper(PaymentMethodsParserHolder(PaymentParser()))
        fun answer(methods: String) = SuccessResponse("""{"body":{"paymentMethods":$methods}}""")
        val extras = mapper(answer("""{"availablePaymentMethods":[{"type":"SBOLPAY"},{"type":"QR"}],"selectedPaymentMethod":{}}"""))
        // An unrecognised type such as QR becomes UNKNOWN.
        assertEquals(listOf(PaymentWayItem.Type.SBOLPAY, PaymentWayItem.Type.UNKNOWN), extras.paymentMethodsInfo.availablePaymentMethods.map { it.type })
        // The unknown entry keeps its raw type string as its label.
        assertEquals("QR", extras.paymentMethodsInfo.availablePaymentMethods[1].label)
        // An empty selected-method object reads as no selection rather than failing.
        assertNull(extras.paymentMethodsInfo.selectedPaymentMethod)
        // An answer without a discount key gives a null discount.
        assertNull(extras.discount)
        // An answer without availablePaymentMethods is rejected.
        assertThrows(JSONException::class.java) { mapper(answer("""{"selectedPaymentMethod":{"type":"CARD"}}""")) }
    }

    @Test
    fun paymentUrlsAndPurchaseIds() {
        val dependencies = PurchaseDependencies(PurchaseTypeMapper(), ErrorLogger())
        // The same URL is used for both URL fields of the DTO, whose purchase id is p1 and whose
        // type is TWO_STEP.
        fun dto(url: String?) = PaymentDto("p1", "inv-1", url, url, "TWO_STEP")
        // A saved card may go without a confirmation page, never with a blank one; the fast-payment system needs its page.
        assertNull(dependencies.mapToPaymentWithSavedCard(dto(null)).confirmationUrl)
        assertEquals(PurchaseType.TWO_STEP, dependencies.mapToPaymentWithSavedCard(dto(null)).purchaseType)
        // A blank URL and a missing URL are both rejected by the SBP and SberPay mappings.
        for (url in listOf(" ", null)) {
            assertThrows(RuStorePaymentException.RuStorePaymentCommonException::class.java) { dependencies.mapToPaymentWithSbp(dto(url)) }
            assertThrows(RuStorePaymentException.RuStorePaymentCommonException::class.java) { SberPayMapper(dependencies)(dto(url)) }
        }
        // A saved card accepts a null URL but rejects an empty one.
        assertThrows(RuStorePaymentException.RuStorePaymentCommonException::class.java) { dependencies.mapToPaymentWithSavedCard(dto("")) }
        assertEquals(Url("sberpay://pay/inv-1"), dependencies.mapToPaymentWithSbp(dto("sberpay://pay/inv-1")).confirmationUrl)
        // An unknown purchase type maps to UNDEFINED instead of throwing.
        assertEquals(PurchaseType.UNDEFINED, PurchaseTypeMapper().map("THREE_STEP"))

        // SberPay's payment must be the purchase's.
        val sberPay = SberPayMapper(dependencies)(dto("sberpay://pay/inv-1"))
        val validator = SberPayPurchaseValidator(PurchaseId("p1"), SberPayRepository(ErrorLogger()))
        // The DTO's purchase id is p1, so validation passes and returns the same payment.
        assertEquals(sberPay, validator(sberPay))
        assertThrows(RuStorePaymentException.RuStorePaymentCommonException::class.java) {
            SberPayPurchaseValidator(PurchaseId("p2"), SberPayRepository(ErrorLogger()))(sberPay)
        }
    }

    @Test
    fun publicKeysAreSavedOnlyWhenEveryIdIsGiven() {
        val cache = CachedPublicKeyDataSource()
        val saver = KeyStorageSaver(PublicKeyRepository(NetworkPublicKeyDataSource(), cache, PublicKeyMapper()))
        // A single blank id rejects the whole list, and nothing from that list is saved.
        assertThrows(IllegalStateException::class.java) { saver(listOf(PublicKeyDto("k1", "AAA"), PublicKeyDto(" ", "BBB"))) }
        assertTrue(cache.keys.isEmpty())
        saver(listOf(PublicKeyDto("k1", "AAA")))
        assertEquals("AAA", cache.keys.getValue("k1").value)
    }

    @Test
    fun sheetListsAvailableMethodsAndRoutesErrorsByItsState() {
        val card = object : PaymentMethod {}
        val sbp = object : PaymentMethod {}
        // The unavailable entry is dropped, and only the method equal to the second argument is
        // flagged.
        assertEquals(
            listOf(PaymentMethodItem(card, false), PaymentMethodItem(sbp, true)),
            PaymentMethodItems.buildPaymentMethodList(listOf(card, PaymentMethod.Unavailable(), sbp), sbp),
        )

        val shown = mutableListOf<PaymentFailure>()
        val sheet = object : PaymentFlow.Sheet {
            override fun showError(failure: PaymentFailure) { shown += failure }
            override fun openOffer() = Unit
            override fun pay(method: PaymentMethod) = Unit
        }
        val session = PaymentSession()
        val handler = ErrorHandler(PaymentFlow(session, sheet, {}, {}, {}))
        // An error raised before the session holds any state is neither shown nor thrown.
        handler(IllegalStateException("before any state"))
        assertTrue(shown.isEmpty())
        // Once StateForwarder records a purchase state in the session, later errors reach the
        // sheet.
        StateForwarder(session)(SheetState.Purchase(PurchaseInfo(ru.rustore.sdk.pay.model.InvoiceId("inv-1"),
            ru.rustore.sdk.pay.model.PurchaseId("inv-1"), ru.rustore.sdk.pay.model.ProductType.SUBSCRIPTION)))
        handler(IllegalStateException("declined"))
        // The failure shown on the sheet carries the handled exception as its cause.
        assertEquals("declined", shown.single().cause.message)
    }

    @Test
    fun signatureMustMatchTheResponse() {
        // A fresh 1024-bit RSA pair is generated on each run; signatures are Base64 without line
        // breaks.
        val keys = java.security.KeyPairGenerator.getInstance("RSA").apply { initialize(1024) }.genKeyPair()
        fun signed(data: String) = java.security.Signature.getInstance("SHA256withRSA").run {
            initSign(keys.private); update(data.toByteArray()); android.util.Base64.encodeToString(sign(), android.util.Base64.NO_WRAP)
        }
        // Builds a verifying Signature for the public key, already fed the given data, for the
        // verifier to check the response's signature against.
        fun local(data: String) = java.security.Signature.getInstance("SHA256withRSA").apply { initVerify(keys.public); update(data.toByteArray()) }
        val dependencies = SignatureDependencies(SignatureFactory(), SignatureDeserializer(), ErrorLogger())
        val logged = mutableListOf<Throwable>()
        // The response carries the key id, the signature of "paid" and "paid" as its data.
        val verifier = SignatureVerifier(SignatureResponseDto("k1", signed("paid"), "paid"), dependencies, ErrorHandler2 { logged += it })
        // A matching signature returns the dependencies and logs nothing.
        assertEquals(dependencies, verifier(local("paid")))
        assertTrue(logged.isEmpty())
        // Data that does not match the signature throws, and the same exception type is logged
        // exactly once.
        assertThrows(RuStorePaymentException.RuStorePaySignatureException::class.java) { verifier(local("unpaid")) }
        assertTrue(logged.single() is RuStorePaymentException.RuStorePaySignatureException)
    }

    @Test
    fun purchaseStatusIsReadByProductType() {
        // PurchaseStatusMappers chooses the status mapper by the DTO's product type.
        val mapper = ProductPurchaseMapper(
            PurchaseStatusMappers(ProductPurchaseStatusMapper(), ApplicationPurchaseStatusMapper(), SubscriptionPurchaseStatusMapper(), ErrorLogger()),
        )
        assertEquals(ru.rustore.sdk.pay.model.ProductPurchaseStatus.PAID, mapper(PurchaseStatusDto("NON_CONSUMABLE", "PAID")))
        assertEquals(ru.rustore.sdk.pay.model.ApplicationPurchaseStatus.PAID, mapper(PurchaseStatusDto("APPLICATION", "PAID")))
        assertEquals(ru.rustore.sdk.pay.model.SubscriptionPurchaseStatus.ACTIVE, mapper(PurchaseStatusDto("SUBSCRIPTION", "ACTIVE")))
        // An unknown product type is rejected rather than given a default status.
        assertThrows(IllegalStateException::class.java) { mapper(PurchaseStatusDto("GIFT", "PAID")) }
    }
}
