package providers

/** The provider a payment goes through (the payment sheet keeps it with the Android context). */
interface PaymentProvider
