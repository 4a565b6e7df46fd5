package na

/** The payment ways widget's ways (BISTRO: the fast-payment system). */
object PaymentWaysWidgetHandler {
    enum class PaymentWay { CARD, MOBILE, WEBPAY, TBANK, SBOLPAY, BISTRO }
}
