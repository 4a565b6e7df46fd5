package payment

/** The payment library's payment tools. */
interface PaylibPaymentTools
