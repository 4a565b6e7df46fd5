package paymentways

/** The sheet's payment way selector, as the manual update screen names it. */
typealias PaymentWaySelector = app.paymentways.PaymentClient
