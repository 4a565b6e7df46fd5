package payment

/** The payment ways as the legal documents name them. */
object PaymentWaySelector {
    enum class PaymentWay { CARD, BOUND_CARD, SBP, SBOLPAY, TPAY, MOBILE, WEB }
}
