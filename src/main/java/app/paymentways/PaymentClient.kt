/*
 * Keeps the payment way chosen on the sheet in two state flows, one in the widget's enum and one
 * in the legal documents' enum. select sets the documents' flow before the widget's, so code that
 * sees the new widget way and then reads selectedPaymentWay finds the matching value.
 */
package app.paymentways

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import na.PaymentWaysWidgetHandler.PaymentWay
import payment.PaymentWaySelector

/** The payment way chosen on the sheet (none at first), as the widget and as the legal documents name it. */
class PaymentClient {
    private val selected = MutableStateFlow<PaymentWay?>(null)
    private val selectedForDocuments = MutableStateFlow<PaymentWaySelector.PaymentWay?>(null)

    fun selectedWay(): StateFlow<PaymentWay?> = selected

    fun selectedPaymentWay(): StateFlow<PaymentWaySelector.PaymentWay?> = selectedForDocuments

    fun select(way: PaymentWay) {
        // The table turns the widget's way into the documents' way (for example BISTRO gives SBP);
        // a way missing from the table gives null.
        selectedForDocuments.value = DOCUMENT_WAYS[way]
        selected.value = way
    }

    companion object {
        private val DOCUMENT_WAYS = mapOf(
            PaymentWay.CARD to PaymentWaySelector.PaymentWay.CARD,
            PaymentWay.BISTRO to PaymentWaySelector.PaymentWay.SBP,
            PaymentWay.SBOLPAY to PaymentWaySelector.PaymentWay.SBOLPAY,
            PaymentWay.TBANK to PaymentWaySelector.PaymentWay.TPAY,
            PaymentWay.MOBILE to PaymentWaySelector.PaymentWay.MOBILE,
            PaymentWay.WEBPAY to PaymentWaySelector.PaymentWay.WEB,
        )
    }
}
