/*
 * Applies a chosen payment way and its optional config to the invoice screen state. The reducer
 * remaps the current invoice and builds a card-style button labelled from the matching invoice
 * payment method. It also works out isProcessing from the way.
 */
package app.legal

import na.PaymentWaysWidgetHandler.PaymentWay
import p9.PaymentWayItem
import paymentmethod.PaymentMethodInfo

@Suppress("MaxLineLength")
internal class PaymentMethodCollector(
    private val m: InvoiceDetailsViewModel,
) {
    suspend operator fun invoke(paymentMethod: Pair<PaymentWay, PaymentMethodConfig?>) {
        val parameters = paymentMethod.first
        val method = paymentMethod.second

        m.reduceState {
            // The button always uses PaymentMethodInfo.Card, whatever the way; with no invoice,
            // both id and label are empty.
            m.mapper.map(
                source = invoice,
                screenEffect = ScreenEffect.Completed(Unit),
                paymentButtonState = m.paymentButtonFactory.create(
                    paymentMethodInfo = PaymentMethodInfo.Card(
                        id = invoice?.cardId.orEmpty(),
                        label = invoice
                            ?.paymentMethods
                            ?.find {
                                // The first payment method whose type maps to the selected way
                                // supplies the label; other types never match, which leaves the
                                // label empty.
                                when (it.type) {
                                    PaymentWayItem.Type.CARD -> parameters == PaymentWay.CARD
                                    PaymentWayItem.Type.MOBILE -> parameters == PaymentWay.MOBILE
                                    PaymentWayItem.Type.WEBPAY -> parameters == PaymentWay.WEBPAY
                                    PaymentWayItem.Type.TBANK -> parameters == PaymentWay.TBANK
                                    PaymentWayItem.Type.SBOLPAY -> parameters == PaymentWay.SBOLPAY
                                    PaymentWayItem.Type.BISTRO -> parameters == PaymentWay.BISTRO
                                    else -> false
                                }
                            }
                            ?.label.orEmpty(),
                    )
                ),
                isProcessing = when (parameters) {
                    // A card counts only when its config kind is 2
                    PaymentWay.CARD -> method?.kind == 2
                    // This when has no else, so any new PaymentWay value needs a branch here.
                    // Example: CARD with a null config has a null kind, so isProcessing is false.
                    PaymentWay.MOBILE -> true
                    PaymentWay.WEBPAY -> true
                    PaymentWay.TBANK -> false
                    PaymentWay.SBOLPAY -> false
                    PaymentWay.BISTRO -> false
                },
            )
        }
    }
}
