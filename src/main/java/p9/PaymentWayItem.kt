package p9

/** A payment way the invoice offers, by type. */
object PaymentWayItem {
    enum class Type { CARD, MOBILE, WEBPAY, TBANK, SBOLPAY, BISTRO, UNKNOWN }
}
