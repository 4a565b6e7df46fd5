package analytics

/** Events of the payment sheet's screens. */
enum class PaymentAnalyticsEvent { SuccessScreenShown }

/** Events of the return-link screen: the link reported the payment unavailable, or an error. */
enum class DeeplinkEvent { Unavailable, Error }

/** The ways a payment's screens tell apart in their events: a new card, SberPay. */
enum class PaymentMethod { NEW, SBOLPAY }

/** Gives the payment method the screens report. */
interface PaymentMethodProvider
