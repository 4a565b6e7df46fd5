package start

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import yo.app.R

/**
 * The SberPay way of the payment sheet: with no SberPay app on the device the sheet says so;
 * an invoice with a discount shows its price to pay; with a SberPay app, the payment is handed to it (its deep link) and, once the bank confirms, its return link
 * has the payment followed to the success screen; the mobile phone pays on the operator's page, the same way back.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = yo.host.YoWindowApplication::class)
class SberPayTest {
    private val device = Device(RuntimeEnvironment.getApplication(), null)

    private fun payWithSberPay(invoiceId: String) = open(invoiceId).also {
        device.run(5) { binding(it.get()).paymentWays.childCount > 0 }
        choose(device, it.get(), "SberPay")
        binding(it.get()).paymentButton.performClick()
    }

    @Test
    fun sberPayHandsOffToTheBankAppAndReturns() {
        val none = payWithSberPay("inv-1").get()
        device.run(5) { text(none, R.id.resultMessage) != null }
        assertEquals("No app on this device pays this way", text(none, R.id.resultMessage))

        val bank = ComponentName("ru.bank.app", "ru.bank.app.PayActivity")
        val packages = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        packages.addActivityIfNotPresent(bank)
        packages.addIntentFilterForActivity(bank, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme("sberpay")
        })
        // An invoice with a discount shows the price to pay and its coupons, the selected one marked.
        val id = device.createInvoice("""{"productId":"premium_month","amount":9900,"discount":{"summary":{"couponDiscount":2000,
            "bonusesDiscount":500,"fullPrice":9900,"amountToPay":7400,"totalDiscount":2500},"coupons":{"state":"UNLOCKED",
            "available":[{"id":"c1","nominal":2000,"shortDescription":"WELCOME","status":"ACTIVE","segment":"ALL","couponInterval":
            {"startDate":"2026-01-01T00:00:00.000Z","endDate":"2026-12-31T00:00:00.000Z"}}],"selected":[{"id":"c1"}]}}}""")
        val controller = payWithSberPay(id)
        val sheet = controller.get()
        assertEquals("premium_month: 74.00 RUB (99.00 less 25.00)", binding(sheet).invoiceTitle.text.toString())
        assertEquals("[x] 20.00 WELCOME (2026-01-01 - 2026-12-31)", binding(sheet).couponsView.text.toString())
        device.run(5) { shadowOf(sheet).peekNextStartedActivity() != null }
        assertEquals("sberpay://pay/$id?sum=9900", shadowOf(sheet).nextStartedActivity.data.toString())
        assertTrue(device.payment.confirmInBankApp(id))
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("yowindow://rustore/sdkPay/back?invoiceId=$id")))
        assertSucceeds(device, sheet)

        // The mobile phone pays on the operator's page (PaymentMethodHandler), which opens; the return link follows it.
        val phoneId = device.createInvoice("""{"productId":"premium_month","amount":9900}""")
        val phoneSheet = open(phoneId)
        val phone = phoneSheet.get()
        device.run(5) { binding(phone).paymentWays.childCount > 0 }
        choose(device, phone, "Mobile phone")
        binding(phone).paymentButton.performClick()
        device.run(5) { shadowOf(phone).peekNextStartedActivity() != null }
        assertTrue(shadowOf(phone).nextStartedActivity.data.toString().endsWith("/pages/mobile/$phoneId"))
        assertTrue(device.payment.confirmInBankApp(phoneId))
        phoneSheet.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("yowindow://rustore/sdkPay/back?invoiceId=$phoneId")))
        assertSucceeds(device, phone)
    }
}
