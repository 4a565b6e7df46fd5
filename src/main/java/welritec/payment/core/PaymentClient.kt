package welritec.payment.core

/** The payment screens' activity, as the SDK's core names it: the payment sheet. */
typealias PaymentClient = app.legal.PaySheetActivity
