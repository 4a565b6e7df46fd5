package start

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.RadioButton
import android.widget.TextView
import app.legal.CardRepository
import app.legal.PaySheetActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import payment.flow.FinishCode
import yo.app.R

/**
 * As the store opens the payment sheet for an invoice: the invoice and its payment ways show,
 * the loyalty view follows the invoice's loyalty config, the legal offer shows for a way with a
 * document and hides for one without; the fast-payment way hands off to the bank app and, once the
 * bank confirms, its return link has the payment followed to the success screen and the sheet ends
 * paid; a return link that reports a failure ends on the failure's message.
 */
internal fun open(invoiceId: String) = Robolectric.buildActivity(PaySheetActivity::class.java,
    Intent().putExtra(PaySheetActivity.EXTRA_INVOICE_ID, invoiceId)).setup()

internal fun binding(sheet: PaySheetActivity) = sheet.supportFragmentManager.fragments.filterIsInstance<CardRepository>().single().binding

internal fun choose(device: Device, sheet: PaySheetActivity, label: String) {
    val ways = binding(sheet).paymentWays
    (0 until ways.childCount).map { ways.getChildAt(it) as RadioButton }.single { it.text == label }.performClick()
    device.run(2)
}

/** The success screen shows, then closes by itself: the sheet finishes paid. */
internal fun assertSucceeds(device: Device, sheet: PaySheetActivity) {
    device.run(10) { text(sheet, R.id.resultMessage) != null }
    assertEquals("Payment successful", text(sheet, R.id.resultMessage))
    device.run(10) { sheet.isFinishing }
    assertEquals(FinishCode.SUCCESSFUL_PAYMENT, sheet.finishCodeReceiver.finishCode.value)
    assertEquals(Activity.RESULT_OK, shadowOf(sheet).resultCode)
}

internal fun text(sheet: PaySheetActivity, id: Int) = sheet.findViewById<TextView>(id)?.text?.toString()

@RunWith(RobolectricTestRunner::class)
@Config(application = yo.host.YoWindowApplication::class)
class PaySheetTest {
    private val device = Device(RuntimeEnvironment.getApplication(), null)

    private fun choose(sheet: PaySheetActivity, label: String) = choose(device, sheet, label)

    @Test
    fun fastPaymentThroughTheBankAppAndTheOfferAndLoyaltyRules() {
        val controller = open("inv-1")
        val sheet = controller.get()
        device.run(5) { binding(sheet).paymentWays.childCount > 0 }
        val view = binding(sheet)
        assertEquals("premium_year: 499.00 RUB", view.invoiceTitle.text.toString())
        assertEquals(listOf("Bank card", "Fast payment system (SBP)", "SberPay", "T-Pay", "Mobile phone"),
            (0 until view.paymentWays.childCount).map { (view.paymentWays.getChildAt(it) as RadioButton).text.toString() })
        assertEquals(View.VISIBLE, view.loyaltyView.visibility)
        assertEquals(View.GONE, view.offerInfoLabel.visibility)

        choose(sheet, "T-Pay")
        assertEquals(View.GONE, view.offerInfoLabel.visibility)
        choose(sheet, "Fast payment system (SBP)")
        assertEquals(View.VISIBLE, view.offerInfoLabel.visibility)
        assertTrue(view.offerInfoLabel.text.contains("legal_info/offers"))
        choose(sheet, "T-Pay")
        assertEquals(View.GONE, view.offerInfoLabel.visibility)

        choose(sheet, "Fast payment system (SBP)")
        view.paymentButton.performClick()
        device.run(5) { shadowOf(sheet).peekNextStartedActivity() != null }
        val bankApp = shadowOf(sheet).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, bankApp.action)
        assertTrue(bankApp.data.toString().startsWith("https://qr.nspk.ru/inv-1"))
        assertTrue(device.payment.confirmInBankApp("inv-1"))
        // The bank app's return deep link brings the sheet back (singleTask: a new intent).
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("yowindow://rustore/sdkPay/back?invoiceId=inv-1")))
        assertSucceeds(device, sheet)

        // An invoice whose loyalty config says not visible shows no loyalty view.
        val id = device.createInvoice("""{"productId":"premium_month","amount":9900,"loyalty":{"visible":false}}""")
        val otherController = open(id)
        val other = otherController.get()
        device.run(5) { binding(other).paymentWays.childCount > 0 }
        assertEquals(View.GONE, binding(other).loyaltyView.visibility)
        // A return link reporting a failed payment ends on the result screen with the sheet's message for it.
        otherController.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("yowindow://rustore/sdkPay/back?invoiceId=$id&status=failed")))
        device.run(5) { text(other, R.id.resultMessage) != null }
        assertEquals("The payment failed", text(other, R.id.resultMessage))
    }
}
