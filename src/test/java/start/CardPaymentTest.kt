package start

import android.view.View
import android.widget.EditText
import app.legal.PaySheetActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import yo.app.R

/**
 * The card way of the payment sheet: a card failing the check is declined with the server's
 * reason on the card screen; a good one is confirmed with the SMS code (a wrong code first, with its
 * reason), the payment is followed to the success screen and the sheet finishes paid.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = yo.host.YoWindowApplication::class)
class CardPaymentTest {
    private val device = Device(RuntimeEnvironment.getApplication(), null)

    private fun type(sheet: PaySheetActivity, vararg fields: Pair<Int, String>) = fields.forEach { (id, value) -> sheet.findViewById<EditText>(id).setText(value) }

    @Test
    fun cardPaymentThroughTheSmsCodeToTheSuccessScreen() {
        val sheet = open("inv-1").get()
        device.run(5) { binding(sheet).paymentWays.childCount > 0 }
        choose(device, sheet, "Bank card")
        binding(sheet).paymentButton.performClick()
        device.run(2) { sheet.findViewById<View>(R.id.cardNumber) != null }

        // A number failing the check digit: the card screen tells the server's reason.
        type(sheet, R.id.cardNumber to "4111 1111 1111 1112", R.id.cardExpiry to "12/40", R.id.cardCvc to "123")
        sheet.findViewById<View>(R.id.cardPayButton).performClick()
        device.run(5) { !text(sheet, R.id.cardError).isNullOrEmpty() }
        assertEquals("invalid card number", text(sheet, R.id.cardError))

        type(sheet, R.id.cardNumber to "4111 1111 1111 1111")
        sheet.findViewById<View>(R.id.cardPayButton).performClick()
        device.run(5) { text(sheet, R.id.smsMessage)?.startsWith("Code sent") == true }
        assertEquals("Code sent to ${server.payment.PaymentServer.CARD_PHONE}", text(sheet, R.id.smsMessage))
        val code = device.payment.smsCode("inv-1")!!
        type(sheet, R.id.smsCode to if (code == "000000") "111111" else "000000")
        sheet.findViewById<View>(R.id.smsSubmit).performClick()
        device.run(5) { !text(sheet, R.id.smsError).isNullOrEmpty() }
        assertEquals("wrong code, 2 attempts left", text(sheet, R.id.smsError))

        type(sheet, R.id.smsCode to code)
        sheet.findViewById<View>(R.id.smsSubmit).performClick()
        assertSucceeds(device, sheet)
    }
}
